/*
 * Fetches XML documents from URLs and turns them into order, coupon and error objects, then maps
 * those objects onto the download, serial and series DTOs from the shared library. Each public
 * fetch method calls the inherited get(url) and hands the returned text to one static parser. Each
 * parser locates the root element with an XPath reader and copies element text or attribute
 * values, trimmed, into setters. The nested Order, Coupon and Error types carry the parsed data
 * and implement Parcelable, so they can be passed between Android components. Errors are not
 * thrown: they come back inside the returned objects.
 */
package com.melveto.hyoyeon.job;

import android.os.Parcel;
import android.os.Parcelable;

import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.telvetro.openoz.xml.XPathReader;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless apart from whatever UrlGet holds. Every public fetch method does one network read
 * through the inherited get and one parse, so calls need no particular order, and an IOException
 * from either step reaches the caller.
 */
public class B2COrder extends UrlGet {
    public B2COrder() {
    }

    /**
     * Returns a single Order built from the child elements of root, or null when the document has
     * no root element. A server error comes back inside the Order and can be checked with
     * hasError().
     */
    public B2COrder.Order getOrder(String url) throws IOException {
        String doc = get(url);
        return findDTO(doc);
    }

    /**
     * Uses the same row parser as payProcess, so the result has the same shape: either one Order
     * holding only an Error, or one Order per row element.
     */
    public ArrayList<B2COrder.Order> freeticket(String url) throws IOException {
        String doc = get(url);
        return findRowDTO(doc);
    }

    /**
     * Returns only the error_num and error_message found under root. Both fields stay null when
     * the response has neither element, and the method returns null when there is no root element.
     */
    public B2COrder.Error orderCart(String url) throws IOException {
        String doc = get(url);
        return findError(doc);
    }

    /**
     * Returns one Order per row element. When the root carries error_num or error_message, the
     * list instead holds a single Order whose only content is the Error.
     */
    public ArrayList<B2COrder.Order> payProcess(String url) throws IOException {
        String doc = get(url);
        return findRowDTO(doc);
    }

    /**
     * The returned Error does not carry a server error here: its error_num holds the validate
     * attribute of the first row. A null result means the document has no /root/row element.
     */
    public B2COrder.Error validatePassword(String url) throws IOException {
        String doc = get(url);
        return findPasswordValidate(doc);
    }

    /**
     * Walks only the direct children of root and matches each one by element name. Elements with
     * unknown names are ignored, and nested elements are not descended into, apart from couponList
     * and unable_message. Order fields and error fields are filled in the same pass, and an Error
     * is attached only when an error element was seen.
     */
    private static B2COrder.Order findDTO(String doc) throws IOException {
        XPathReader reader = new XPathReader(doc);
        // The XPath result is cast to Node. If nothing matches, the null check below makes the
        // whole method return null instead of an empty Order.
        Node rootNode = (Node)reader.read("/root", XPathConstants.NODE);
        if(rootNode != null) {
            B2COrder.Order dto = new B2COrder.Order();
            B2COrder.Error errorDTO = new B2COrder.Error();
            // Set when either error_num or error_message appears. Either element alone is enough
            // to attach errorDTO, even if the other field stays null.
            boolean hasError = false;
            // The child list also holds text and whitespace nodes. Their names, such as #text,
            // match none of the branches, so they are skipped without a separate type check.
            NodeList nodeList = rootNode.getChildNodes();
            int length = nodeList.getLength();

            for(int i = 0; i < length; ++i) {
                Node node = nodeList.item(i);
                // If the same element name appears twice, the later one overwrites the earlier
                // value, because each match simply calls the setter again.
                if(node != null && "order_num".equals(node.getNodeName())) {
                    dto.setOrder_num(node.getTextContent().trim());
                } else if(node != null && "book_num".equals(node.getNodeName())) {
                    dto.setBook_num(node.getTextContent().trim());
                } else if(node != null && "serial_num".equals(node.getNodeName())) {
                    dto.setSerial_num(node.getTextContent().trim());
                } else if(node != null && "split_num".equals(node.getNodeName())) {
                    dto.setSplit_num(node.getTextContent().trim());
                } else if(node != null && "serialcount".equals(node.getNodeName())) {
                    dto.setSerialcount(node.getTextContent().trim());
                } else if(node != null && "title".equals(node.getNodeName())) {
                    dto.setTitle(node.getTextContent().trim());
                } else if(node != null && "subtitle".equals(node.getNodeName())) {
                    dto.setSubtitle(node.getTextContent().trim());
                } else if(node != null && "file_type".equals(node.getNodeName())) {
                    dto.setFile_type(node.getTextContent().trim());
                } else if(node != null && "sell_type".equals(node.getNodeName())) {
                    dto.setSell_type(node.getTextContent().trim());
                } else if(node != null && "price".equals(node.getNodeName())) {
                    dto.setPrice(node.getTextContent().trim());
                } else if(node != null && "name".equals(node.getNodeName())) {
                    dto.setName(node.getTextContent().trim());
                } else if(node != null && "author".equals(node.getNodeName())) {
                    dto.setAuthor(node.getTextContent().trim());
                } else if(node != null && "publisher".equals(node.getNodeName())) {
                    dto.setPublisher(node.getTextContent().trim());
                } else if(node != null && "expire_date".equals(node.getNodeName())) {
                    dto.setExpire_date(node.getTextContent().trim());
                } else if(node != null && "isbn".equals(node.getNodeName())) {
                    dto.setIsbn(node.getTextContent().trim());
                } else if(node != null && "fixed_price".equals(node.getNodeName())) {
                    dto.setFixed_price(node.getTextContent().trim());
                } else if(node != null && "series_num".equals(node.getNodeName())) {
                    dto.setSeries_num(node.getTextContent().trim());
                } else if(node != null && "sell_yn".equals(node.getNodeName())) {
                    dto.setSell_yn(node.getTextContent().trim());
                } else if(node != null && "sell_able_yn".equals(node.getNodeName())) {
                    dto.setSell_able_yn(node.getTextContent().trim());
                } else if(node != null && "devicekey".equals(node.getNodeName())) {
                    dto.setDevicekey(node.getTextContent().trim());
                } else if(node != null && "vol".equals(node.getNodeName())) {
                    dto.setVol(node.getTextContent().trim());
                } else if(node != null && "password_input_yn".equals(node.getNodeName())) {
                    dto.setPassword_input_yn(node.getTextContent().trim());
                } else if(node != null && "bookcash".equals(node.getNodeName())) {
                    dto.setBookcash(node.getTextContent().trim());
                } else if(node != null && "savemoney".equals(node.getNodeName())) {
                    dto.setSavemoney(node.getTextContent().trim());
                } else if(node != null && "gift_card".equals(node.getNodeName())) {
                    dto.setGift_card(node.getTextContent().trim());
                } else if(node != null && "id".equals(node.getNodeName())) {
                    dto.setId(node.getTextContent().trim());
                } else if(node != null && "member_name".equals(node.getNodeName())) {
                    dto.setMember_name(node.getTextContent().trim());
                } else if(node != null && "order_time".equals(node.getNodeName())) {
                    dto.setOrder_time(node.getTextContent().trim());
                } else if(node != null && "before_series_num".equals(node.getNodeName())) {
                    dto.setBefore_series_num(node.getTextContent().trim());
                } else if(node != null && "series_title".equals(node.getNodeName())) {
                    dto.setSeries_title(node.getTextContent().trim());
                } else if(node != null && "complete_yn".equals(node.getNodeName())) {
                    dto.setComplete_yn(node.getTextContent().trim());
                } else if(node != null && "cover_book_num".equals(node.getNodeName())) {
                    dto.setCover_book_num(node.getTextContent().trim());
                } else if (node != null && "couponList".equals(node.getNodeName())) {
                    ArrayList<Coupon> couponList = new ArrayList<>();
                    NodeList couponNodeList = node.getChildNodes();

                    int couponLen = couponNodeList.getLength();

                    for (int j=0; j<couponLen; j++) {
                        Node couponNode = couponNodeList.item(j);
                        if (couponNode != null && "coupon".equals(couponNode.getNodeName())) {
                            Coupon coupon = new Coupon();
                            // member_coupon_num is read from an attribute of the coupon element,
                            // not from a child element. Other attributes are ignored, and if the
                            // attribute is missing the field stays null.
                            NamedNodeMap couponNodeMap = couponNode.getAttributes();
                            for (int k=0; k<couponNodeMap.getLength(); k++) {
                                Node attrNode = couponNodeMap.item(k);
                                if (attrNode.getNodeType() == Node.ATTRIBUTE_NODE && "member_coupon_num".equals(attrNode.getNodeName())) {
                                    coupon.setMember_coupon_num(attrNode.getTextContent().trim());
                                }
                            }
                            // The coupon name is the trimmed text of the whole coupon element. For
                            // example, <coupon member_coupon_num="7"> Spring </coupon> gives
                            // member_coupon_num "7" and name "Spring".
                            coupon.setName(couponNode.getTextContent().trim());
                            couponList.add(coupon);
                        }
                    }
                    dto.setCouponList(couponList);
                } else if (node != null && "unable_message".equals(node.getNodeName())) {
                    ArrayList<String> list = new ArrayList<>();
                    NodeList mNodeList = node.getChildNodes();
                    int mLen = mNodeList.getLength();
                    for (int j=0; j<mLen; j++) {
                        Node mNode = mNodeList.item(j);
                        if (mNode != null && "message".equals(mNode.getNodeName())) {
                            list.add(mNode.getTextContent().trim());
                        }
                    }
                    dto.setUnable_message(list);
                } else if (node != null && "order_rental_term".equals(node.getNodeName())) {
                    dto.setOrder_rental_term(node.getTextContent().trim());
                }
                else if(node != null && "error_num".equals(node.getNodeName())) {
                    hasError = true;
                    errorDTO.setError_num(node.getTextContent().trim());
                } else if (node != null && "error_message".equals(node.getNodeName())) {
                    hasError = true;
                    errorDTO.setError_message(node.getTextContent().trim());
                } else if (node != null && "password_view_yn".equals(node.getNodeName())) {
                    dto.setPassword_view_yn(node.getTextContent().trim());
                } else if (node != null && "reader_type".equals(node.getNodeName())) {
                    dto.setReader_type(node.getTextContent().trim());
                } else if (node != null && "free_ticket_use_yn".equals(node.getNodeName())) {
                    dto.setFree_ticket_use_yn(node.getTextContent().trim());
                } else if (node != null && "use_able_free_ticket_count".equals(node.getNodeName())) {
                    dto.setUse_able_free_ticket_count(node.getTextContent().trim());
                } else if (node != null && "free_ticket_rental_term".equals(node.getNodeName())) {
                    dto.setFree_ticket_rental_term(node.getTextContent().trim());
                } else if (node != null && "own_able_yn".equals(node.getNodeName())) {
                    dto.setOwn_able_yn(node.getTextContent().trim());
                } else if (node != null && "rental_able_yn".equals(node.getNodeName())) {
                    dto.setRental_able_yn(node.getTextContent().trim());
                } else if (node != null && "long_term_rental_able_yn".equals(node.getNodeName())) {
                    dto.setLong_term_rental_able_yn(node.getTextContent().trim());
                } else if (node != null && "own_price".equals(node.getNodeName())) {
                    dto.setOwn_price(node.getTextContent().trim());
                } else if (node != null && "rental_price".equals(node.getNodeName())) {
                    dto.setRental_price(node.getTextContent().trim());
                } else if (node != null && "long_term_rental_price".equals(node.getNodeName())) {
                    dto.setLong_term_rental_price(node.getTextContent().trim());
                } else if (node != null && "rental_term".equals(node.getNodeName())) {
                    dto.setRental_term(node.getTextContent().trim());
                } else if (node != null && "long_rental_term".equals(node.getNodeName())) {
                    dto.setLong_rental_term(node.getTextContent().trim());
                } else if (node != null && "series_count".equals(node.getNodeName())) {
                    dto.setSeries_count(node.getTextContent().trim());
                }

            }

            // When no error element appears, the Order's error stays null, so Order.hasError()
            // returns false. An error_num of "0" is still attached, but Error.hasError() treats it
            // as no error.
            if(hasError) {
                dto.setError(errorDTO);
            }

            return dto;
        } else {
            return null;
        }
    }

    /**
     * Scans root's direct children for the two error elements; everything else is ignored. When
     * several elements share a name, the last one wins.
     */
    private static B2COrder.Error findError(String doc) throws IOException {
        XPathReader reader = new XPathReader(doc);
        Node rootNode = (Node)reader.read("/root", XPathConstants.NODE);
        if(rootNode != null) {
            B2COrder.Error dto = new B2COrder.Error();
            NodeList nodeList = rootNode.getChildNodes();

            // The loop condition also guards against a null child list and reads getLength on
            // every pass, unlike the cached length used in findDTO.
            for(int i = 0; nodeList != null && i < nodeList.getLength(); ++i) {
                Node node = nodeList.item(i);
                if(node != null && "error_num".equals(node.getNodeName())) {
                    dto.setError_num(node.getTextContent().trim());
                } else if(node != null && "error_message".equals(node.getNodeName())) {
                    dto.setError_message(node.getTextContent().trim());
                }
            }

            // Returned even when neither element was found. Callers must then check the fields or
            // call hasError(), which is false for a null error_num.
            return dto;
        } else {
            return null;
        }
    }

    /**
     * Checks for a root-level error first and only parses rows when there is none. Row data comes
     * from attributes of each row element, not from child elements as in findDTO.
     */
    private static ArrayList<B2COrder.Order> findRowDTO(String doc) throws IOException {
        XPathReader reader = new XPathReader(doc);
        Node rootNode = (Node)reader.read("/root", XPathConstants.NODE);
        if(rootNode != null) {
            ArrayList<B2COrder.Order> list = new ArrayList<>();
            // XPath lookups find error_num and error_message directly under root. The ELEMENT_NODE
            // check makes sure only a real element counts as an error.
            Node node = (Node)reader.read("/root/error_num", XPathConstants.NODE);
            boolean hasError = false;
            B2COrder.Error errorDTO = new B2COrder.Error();
            if(node != null && node.getNodeType() == Node.ELEMENT_NODE) {
                hasError = true;
                errorDTO.setError_num(node.getTextContent().trim());
            }

            node = (Node)reader.read("/root/error_message", XPathConstants.NODE);
            if(node != null && node.getNodeType() == Node.ELEMENT_NODE) {
                hasError = true;
                errorDTO.setError_message(node.getTextContent().trim());
            }

            // An error short-circuits row parsing. The caller gets a one-item list whose Order has
            // only its error set, so any row elements in the same document are ignored.
            if(hasError) {
                B2COrder.Order dto = new B2COrder.Order();
                dto.setError(errorDTO);
                list.add(dto);
                return list;
            } else {
                // Only row elements become Orders. Text nodes and other elements between rows are
                // skipped by the name check.
                NodeList nodeList = rootNode.getChildNodes();

                for(int i = 0; nodeList != null && i < nodeList.getLength(); ++i) {
                    node = nodeList.item(i);
                    if(node != null && "row".equals(node.getNodeName())) {
                        B2COrder.Order dto = new B2COrder.Order();
                        // Attribute order in a NamedNodeMap is not defined, but each attribute
                        // sets a different field, so the result does not depend on the order.
                        // Unknown attributes are ignored.
                        NamedNodeMap map = node.getAttributes();

                        for(int j = 0; j < map.getLength(); ++j) {
                            Node n = map.item(j);
                            if(n.getNodeType() == Node.ATTRIBUTE_NODE && "user_num".equals(n.getNodeName())) {
                                dto.setUser_num(n.getTextContent().trim());
                            } else if(n.getNodeType() == Node.ATTRIBUTE_NODE && "order_num".equals(n.getNodeName())) {
                                dto.setOrder_num(n.getTextContent().trim());
                            } else if(n.getNodeType() == Node.ATTRIBUTE_NODE && "book_num".equals(n.getNodeName())) {
                                dto.setBook_num(n.getTextContent().trim());
                            } else if(n.getNodeType() == Node.ATTRIBUTE_NODE && "serial_num".equals(n.getNodeName())) {
                                dto.setSerial_num(n.getTextContent().trim());
                            } else if(n.getNodeType() == Node.ATTRIBUTE_NODE && "split_num".equals(n.getNodeName())) {
                                dto.setSplit_num(n.getTextContent().trim());
                            } else if(n.getNodeType() == Node.ATTRIBUTE_NODE && "serialcount".equals(n.getNodeName())) {
                                dto.setSerialcount(n.getTextContent().trim());
                            } else if(n.getNodeType() == Node.ATTRIBUTE_NODE && "title".equals(n.getNodeName())) {
                                dto.setTitle(n.getTextContent().trim());
                            } else if(n.getNodeType() == Node.ATTRIBUTE_NODE && "subtitle".equals(n.getNodeName())) {
                                dto.setSubtitle(n.getTextContent().trim());
                            } else if(n.getNodeType() == Node.ATTRIBUTE_NODE && "file_type".equals(n.getNodeName())) {
                                dto.setFile_type(n.getTextContent().trim());
                            } else if(n.getNodeType() == Node.ATTRIBUTE_NODE && "service_type".equals(n.getNodeName())) {
                                dto.setSell_type(n.getTextContent().trim());
                            } else if(n.getNodeType() == Node.ATTRIBUTE_NODE && "name".equals(n.getNodeName())) {
                                dto.setName(n.getTextContent().trim());
                            } else if(n.getNodeType() == Node.ATTRIBUTE_NODE && "author".equals(n.getNodeName())) {
                                dto.setAuthor(n.getTextContent().trim());
                            } else if(n.getNodeType() == Node.ATTRIBUTE_NODE && "publisher".equals(n.getNodeName())) {
                                dto.setPublisher(n.getTextContent().trim());
                            } else if(n.getNodeType() == Node.ATTRIBUTE_NODE && "expire_date".equals(n.getNodeName())) {
                                dto.setExpire_date(n.getTextContent().trim());
                            } else if(n.getNodeType() == Node.ATTRIBUTE_NODE && "isbn".equals(n.getNodeName())) {
                                dto.setIsbn(n.getTextContent().trim());
                            } else if(n.getNodeType() == Node.ATTRIBUTE_NODE && "fixed_price".equals(n.getNodeName())) {
                                dto.setFixed_price(n.getTextContent().trim());
                            } else if(n.getNodeType() == Node.ATTRIBUTE_NODE && "series_num".equals(n.getNodeName())) {
                                dto.setSeries_num(n.getTextContent().trim());
                            } else if(n.getNodeType() == Node.ATTRIBUTE_NODE && "view_yn".equals(n.getNodeName())) {
                                dto.setView_yn(n.getTextContent().trim());
                            } else if (n.getNodeType() == Node.ATTRIBUTE_NODE && "password_view_yn".equals(n.getNodeName())) {
                                dto.setPassword_view_yn(n.getTextContent().trim());
                            } else if (n.getNodeType() == Node.ATTRIBUTE_NODE && "reader_type".equals(n.getNodeName())) {
                                dto.setReader_type(n.getTextContent().trim());
                            } else if(n.getNodeType() == Node.ATTRIBUTE_NODE && "order_time".equals(n.getNodeName())) {
                                dto.setOrder_time(n.getTextContent().trim());
                            } else if (n.getNodeType() == Node.ATTRIBUTE_NODE && "before_series_num".equals(n.getNodeName())) {
                                dto.setBefore_series_num(n.getTextContent().trim());
                            } else if (n.getNodeType() == Node.ATTRIBUTE_NODE && "series_title".equals(n.getNodeName())) {
                                dto.setSeries_title(n.getTextContent().trim());
                            } else if (n.getNodeType() == Node.ATTRIBUTE_NODE && "complete_yn".equals(n.getNodeName())) {
                                dto.setComplete_yn(n.getTextContent().trim());
                            } else if (n.getNodeType() == Node.ATTRIBUTE_NODE && "cover_book_num".equals(n.getNodeName())) {
                                dto.setCover_book_num(n.getTextContent().trim());
                            }
                            else if (n.getNodeType() == Node.ATTRIBUTE_NODE && "free_ticket_use_yn".equals(n.getNodeName())) {
                                dto.setFree_ticket_use_yn(n.getTextContent().trim());
                            }  else if (n.getNodeType() == Node.ATTRIBUTE_NODE && "use_able_free_ticket_count".equals(n.getNodeName())) {
                                dto.setUse_able_free_ticket_count(n.getTextContent().trim());
                            }  else if (n.getNodeType() == Node.ATTRIBUTE_NODE && "free_ticket_rental_term".equals(n.getNodeName())) {
                                dto.setFree_ticket_rental_term(n.getTextContent().trim());
                            }  else if (n.getNodeType() == Node.ATTRIBUTE_NODE && "own_able_yn".equals(n.getNodeName())) {
                                dto.setOwn_able_yn(n.getTextContent().trim());
                            }  else if (n.getNodeType() == Node.ATTRIBUTE_NODE && "rental_able_yn".equals(n.getNodeName())) {
                                dto.setRental_able_yn(n.getTextContent().trim());
                            }   else if (n.getNodeType() == Node.ATTRIBUTE_NODE && "long_term_rental_able_yn".equals(n.getNodeName())) {
                                dto.setLong_term_rental_able_yn(n.getTextContent().trim());
                            }   else if (n.getNodeType() == Node.ATTRIBUTE_NODE && "own_price".equals(n.getNodeName())) {
                                dto.setOwn_price(n.getTextContent().trim());
                            }   else if (n.getNodeType() == Node.ATTRIBUTE_NODE && "rental_price".equals(n.getNodeName())) {
                                dto.setRental_price(n.getTextContent().trim());
                            }   else if (n.getNodeType() == Node.ATTRIBUTE_NODE && "long_term_rental_price".equals(n.getNodeName())) {
                                dto.setLong_term_rental_price(n.getTextContent().trim());
                            }   else if (n.getNodeType() == Node.ATTRIBUTE_NODE && "rental_term".equals(n.getNodeName())) {
                                dto.setRental_term(n.getTextContent().trim());
                            }   else if (n.getNodeType() == Node.ATTRIBUTE_NODE && "long_rental_term".equals(n.getNodeName())) {
                                dto.setLong_rental_term(n.getTextContent().trim());
                            }  else if (n.getNodeType() == Node.ATTRIBUTE_NODE && "series_count".equals(n.getNodeName())) {
                                dto.setSeries_count(n.getTextContent().trim());
                            }
                        }

                        // Each row adds exactly one Order, even one with no recognised attributes,
                        // so the list length equals the number of row elements.
                        list.add(dto);
                    }
                }

                // When there are no errors and no rows, this is an empty list, not null. Null is
                // kept for a document without a root element.
                return list;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the trimmed coupon_discount_amount text, an empty string when the element is absent,
     * or null when the document has no root element.
     */
    public String getCouponDiscountAmount(String url) throws IOException {
        String doc = get(url);
        return findCouponDiscountAmount(doc);
    }

    /**
     * Stops at the first coupon_discount_amount child of root and returns its text. Later elements
     * with the same name are never read.
     */
    private static String findCouponDiscountAmount(String doc) throws IOException {
        XPathReader reader = new XPathReader(doc);
        Node rootNode = (Node)reader.read("/root", XPathConstants.NODE);
        if(rootNode != null) {
            NodeList nodeList = rootNode.getChildNodes();
            int length = nodeList.getLength();

            for(int i = 0; i < length; ++i) {
                Node node = nodeList.item(i);
                if (node != null && "coupon_discount_amount".equals(node.getNodeName())) {
                    return node.getTextContent().trim();
                }
            }
            // The empty string here lets callers tell a missing amount apart from a document
            // without root, which returns null below.
            return "";
        } else {
            return null;
        }
    }

    /**
     * Copies an Order into a DownloadDTO, converting string fields to int where the target needs
     * numbers. Most optional strings are copied only when non-empty, so the target keeps its own
     * value for empty input.
     */
    public static DownloadDTO convertDownload(B2COrder.Order dto) {
        DownloadDTO downloadDTO = new DownloadDTO();
        downloadDTO.setUser_num(dto.getUser_num());
        // The sell type is mapped to a numeric service type: "buy" gives 1, "rental" gives 6,
        // "freeticket" gives 7 and "rental_10" gives 10. The match is case-sensitive.
        String serviceType = dto.getSell_type();
        if ("buy".equals(serviceType)) {
            downloadDTO.setService_type(1);
        } else if ("rental".equals(serviceType)) {
            downloadDTO.setService_type(6);
        } else if ("freeticket".equals(serviceType)) {
            downloadDTO.setService_type(7);
        } else if ("rental_10".equals(serviceType)) {
            downloadDTO.setService_type(10);
        } else {
            // Any other value, including null or "Rental" in a different case, falls back to 1,
            // the same code as buy.
            downloadDTO.setService_type(1);
        }

        // The emptiness check trims, but parseInt gets the untrimmed string. The parsers above
        // already trim. For example, "1234" becomes 1234. A non-numeric value throws
        // NumberFormatException, which is not caught here, unlike series_count below.
        String numStr = dto.getOrder_num();
        if(numStr != null && !numStr.trim().equals("")) {
            downloadDTO.setOrder_num(Integer.parseInt(numStr));
        }

        downloadDTO.setBook_num(dto.getBook_num());
        downloadDTO.setTitle(dto.getTitle());
        downloadDTO.setSubtitle(dto.getSubtitle());
        downloadDTO.setSplit_num(dto.getSplit_num());
        downloadDTO.setName(dto.getName());
        downloadDTO.setAuthor(dto.getAuthor());
        downloadDTO.setPublisher(dto.getPublisher());

        // A null or empty expire_date is not copied, which leaves DownloadDTO's own value
        // untouched.
        String expireDate = dto.getExpire_date();
        if(expireDate != null && !"".equals(expireDate)) {
            downloadDTO.setExpire_date(expireDate);
        }

        downloadDTO.setSeries_num(dto.getSeries_num());
        downloadDTO.setFile_type(dto.getFile_type());
        downloadDTO.setIsbn(dto.getIsbn());

        // The same parse rules as order_num apply: blank values are skipped, and a non-numeric
        // value such as "1,000" throws NumberFormatException out of this method.
        String fixedPrice = dto.getFixed_price();
        if(fixedPrice != null && !fixedPrice.trim().equals("")) {
            downloadDTO.setFixed_price(Integer.parseInt(fixedPrice));
        }

        downloadDTO.setReader_type(dto.getReader_type());

        String orderTime = dto.getOrder_time();
        if(orderTime != null && !"".equals(orderTime)) {
            downloadDTO.setOrder_time(dto.getOrder_time());
        }

        String beforeSeriesNum = dto.getBefore_series_num();
        if(beforeSeriesNum != null && !"".equals(beforeSeriesNum)) {
            downloadDTO.setBefore_series_num(dto.getBefore_series_num());
        }

        String seriesTitle = dto.getSeries_title();
        if(seriesTitle != null && !"".equals(seriesTitle)) {
            downloadDTO.setSeries_title(dto.getSeries_title());
        }

        // Only an exact "Y" becomes 1. Any other non-empty value, including lowercase "y" or "N",
        // becomes 0, and null or empty leaves the field unset.
        String orderCompletion = dto.getComplete_yn();
        if(orderCompletion != null && !"".equals(orderCompletion)) {
            downloadDTO.setComplete_yn(dto.getComplete_yn().equals("Y") ? 1 : 0);
        }

        String coverBookNum = dto.getCover_book_num();
        if(coverBookNum != null && !"".equals(coverBookNum)) {
            downloadDTO.setCover_book_num(dto.getCover_book_num());
        }

        // Unlike order_num and fixed_price, a bad series_count is caught. The stack trace is
        // printed and the field is simply left unset, so the conversion still completes.
        String seriesCount = dto.getSeries_count();
        if(seriesCount != null && !"".equals(seriesCount)) {
            try {
                downloadDTO.setSeries_count(Integer.parseInt(seriesCount));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return downloadDTO;
    }

    /**
     * Builds a SerialSplitDTO from an Order, using the same service type mapping and number
     * parsing rules as convertDownload but fewer fields.
     */
    public static SerialSplitDTO convertSerial(B2COrder.Order dto) {
        SerialSplitDTO serialDTO = new SerialSplitDTO();
        // A blank or null serialcount is skipped. Otherwise parseInt runs on the raw string, and a
        // non-numeric value throws NumberFormatException.
        String numStr = dto.getSerialcount();
        if(numStr != null && !numStr.trim().equals("")) {
            serialDTO.setSerialcount(Integer.parseInt(numStr));
        }

        serialDTO.setSplit_num(dto.getSplit_num());
        serialDTO.setName(dto.getName());
        serialDTO.setFile_type(dto.getFile_type());
        serialDTO.setIsbn(dto.getIsbn());

        String fixedPrice = dto.getFixed_price();
        if(fixedPrice != null && !fixedPrice.trim().equals("")) {
            serialDTO.setFixed_price(Integer.parseInt(fixedPrice));
        }

        // This mapping matches convertDownload case for case, so "rental_10" gives 10 and an
        // unknown or null value gives 1. The two mappings have to be changed together.
        String serviceType = dto.getSell_type();
        if ("buy".equals(serviceType)) {
            serialDTO.setService_type(1);
        } else if ("rental".equals(serviceType)) {
            serialDTO.setService_type(6);
        } else if ("freeticket".equals(serviceType)) {
            serialDTO.setService_type(7);
        } else if ("rental_10".equals(serviceType)) {
            serialDTO.setService_type(10);
        } else {
            serialDTO.setService_type(1);
        }

        // expire_date is copied even when it is null or empty, unlike in convertDownload and
        // convertSeries, which skip blank values.
        serialDTO.setExpire_date(dto.getExpire_date());

        String orderTime = dto.getOrder_time();
        if(orderTime != null && !"".equals(orderTime)) {
            serialDTO.setOrder_time(dto.getOrder_time());
        }

        return serialDTO;
    }

    /**
     * Builds a SeriesDTO from an Order. It sets no service type, and it uses the same
     * blank-skipping and parseInt rules as convertDownload, so a non-numeric order_num or
     * fixed_price throws.
     */
    public static SeriesDTO convertSeries(B2COrder.Order dto) {
        SeriesDTO seriesDTO = new SeriesDTO();
        seriesDTO.setUser_num(dto.getUser_num());
        String numStr = dto.getOrder_num();
        if(numStr != null && !numStr.trim().equals("")) {
            seriesDTO.setOrder_num(Integer.parseInt(numStr));
        }

        seriesDTO.setBook_num(dto.getBook_num());
        seriesDTO.setTitle(dto.getTitle());
        seriesDTO.setSplit_num(dto.getSplit_num());
        seriesDTO.setAuthor(dto.getAuthor());
        seriesDTO.setPublisher(dto.getPublisher());

        String expireDate = dto.getExpire_date();
        if(expireDate != null && !"".equals(expireDate)) {
            seriesDTO.setExpire_date(expireDate);
        }

        seriesDTO.setFile_type(dto.getFile_type());
        seriesDTO.setIsbn(dto.getIsbn());

        String fixedPrice = dto.getFixed_price();
        if(fixedPrice != null && !fixedPrice.trim().equals("")) {
            seriesDTO.setFixed_price(Integer.parseInt(fixedPrice));
        }

        seriesDTO.setReader_type(dto.getReader_type());

        String orderTime = dto.getOrder_time();
        if(orderTime != null && !"".equals(orderTime)) {
            seriesDTO.setOrder_time(dto.getOrder_time());
        }

        return seriesDTO;
    }

    /**
     * Reads the validate attribute of the first row under root into error_num. Because
     * Error.hasError() is true for any non-null value other than "0", callers must read error_num
     * to interpret the result.
     */
    private static B2COrder.Error findPasswordValidate(String doc) throws IOException {
        XPathReader reader = new XPathReader(doc);
        // An XPath NODE lookup returns only the first matching row, so later rows are ignored.
        Node rootNode = (Node)reader.read("/root/row", XPathConstants.NODE);
        if(rootNode != null) {
            B2COrder.Error dto = new B2COrder.Error();
            NamedNodeMap nodeMap = rootNode.getAttributes();

            for(int i = 0; i < nodeMap.getLength(); ++i) {
                Node node = nodeMap.item(i);
                // A row without a validate attribute returns an Error with a null error_num, for
                // which hasError() is false.
                if(node.getNodeType() == Node.ATTRIBUTE_NODE && "validate".equals(node.getNodeName())) {
                    dto.setError_num(node.getTextContent().trim());
                }
            }

            return dto;
        } else {
            return null;
        }
    }

    /**
     * A mutable holder for one order or one row. Every value is kept as the trimmed string from
     * the XML, and the Y/N flags are read through the helper methods below. The Parcelable support
     * writes and reads every field in one fixed order.
     */
    public static class Order implements Parcelable {

        /**
         * Lets Android rebuild an Order from a Parcel through the Order(Parcel) constructor below.
         */
        public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
            public Order createFromParcel(Parcel source) {
                return new Order(source);
            }

            public Order[] newArray(int size) {
                return new Order[size];
            }
        };
        /**
         * Every scalar field is a String and none is required. Fields not present in the parsed
         * XML stay null, and the helper methods below treat null the same as a "N" flag.
         */
        private String user_num;
        private String order_num;
        private String book_num;
        private String serial_num;
        private String split_num;
        private String file_type;
        private String serialcount;
        private String title;
        private String subtitle;
        private String sell_type;
        private String price;
        private String name;
        private String author;
        private String publisher;
        private String expire_date;
        private String isbn;
        private String fixed_price;
        private String series_num;
        private String sell_yn;
        private String sell_able_yn;
        private String devicekey;
        private String vol;
        private String password_input_yn;
        private String bookcash;
        private String savemoney;
        private String gift_card;
        private String id;
        private String member_name;
        private String order_time;
        private String before_series_num;
        private String series_title;
        private String complete_yn;
        private String cover_book_num;
        private String view_yn;
        private String password_view_yn;
        private String reader_type;
        private String free_ticket_use_yn;
        private String use_able_free_ticket_count;
        private String free_ticket_rental_term;
        private String own_able_yn;
        private String rental_able_yn;
        private String long_term_rental_able_yn;
        private String own_price;
        private String rental_price;
        private String long_term_rental_price;
        private String rental_term;
        private String long_rental_term;
        private String series_count;

        /**
         * couponList and unable_message stay null until a parser sets them. An Order rebuilt from
         * a Parcel always has non-null lists.
         */
        private ArrayList<B2COrder.Coupon> couponList;
        private ArrayList<String> unable_message;
        private String order_rental_term;

        public Order() {
        }

        public String getUser_num() {
            return this.user_num;
        }

        public void setUser_num(String user_num) {
            this.user_num = user_num;
        }

        public String getOrder_num() {
            return this.order_num;
        }

        public void setOrder_num(String order_num) {
            this.order_num = order_num;
        }

        public String getBook_num() {
            return this.book_num;
        }

        public void setBook_num(String book_num) {
            this.book_num = book_num;
        }

        public String getSerial_num() {
            return this.serial_num;
        }

        public void setSerial_num(String serial_num) {
            this.serial_num = serial_num;
        }

        /**
         * True only for a non-null, non-empty serial number. Whitespace is not trimmed here, but
         * the parsers store values that are already trimmed.
         */
        public boolean hasSerial_num() {
            return this.serial_num != null && !"".equals(this.serial_num);
        }

        public String getSplit_num() {
            return this.split_num;
        }

        public void setSplit_num(String split_num) {
            this.split_num = split_num;
        }

        public String getFile_type() {
            return this.file_type;
        }

        public void setFile_type(String file_type) {
            this.file_type = file_type;
        }

        public String getSerialcount() {
            return this.serialcount;
        }

        public void setSerialcount(String serialcount) {
            this.serialcount = serialcount;
        }

        public String getSell_type() {
            return this.sell_type;
        }

        public void setSell_type(String sell_type) {
            this.sell_type = sell_type;
        }

        /**
         * Null and empty both count as empty. A value of only spaces does not.
         */
        public boolean isEmptySell_type() {
            return this.sell_type == null || "".equals(sell_type);
        }

        public String getPrice() {
            return this.price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        /**
         * True for "" or "0". A null price returns false, and so does "0.0" or "00", because the
         * comparison is on exact strings.
         */
        public boolean isZeroPrice() {
            return "".equals(this.price) || "0".equals(price);
        }

        public String getTitle() {
            return this.title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSubtitle() {
            return this.subtitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAuthor() {
            return this.author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public String getPublisher() {
            return this.publisher;
        }

        public void setPublisher(String publisher) {
            this.publisher = publisher;
        }

        public String getExpire_date() {
            return this.expire_date;
        }

        public void setExpire_date(String expire_date) {
            this.expire_date = expire_date;
        }

        public String getIsbn() {
            return this.isbn;
        }

        public void setIsbn(String isbn) {
            this.isbn = isbn;
        }

        public String getFixed_price() {
            return this.fixed_price;
        }

        public void setFixed_price(String fixed_price) {
            this.fixed_price = fixed_price;
        }

        public String getSeries_num() {
            return this.series_num;
        }

        public void setSeries_num(String series_num) {
            this.series_num = series_num;
        }

        public boolean hasSeries_num() {
            return this.series_num != null && !"".equals(this.series_num);
        }

        public String getSell_yn() {
            return this.sell_yn;
        }

        public void setSell_yn(String sell_yn) {
            this.sell_yn = sell_yn;
        }

        /**
         * Requires both an order number and a sell_yn of "Y" in any case. An order_num of "" still
         * passes the null check.
         */
        public boolean isBuyDone() {
            return this.order_num != null && "Y".equalsIgnoreCase(this.sell_yn);
        }

        public String getSell_able_yn() {
            return this.sell_able_yn;
        }

        public void setSell_able_yn(String sell_able_yn) {
            this.sell_able_yn = sell_able_yn;
        }

        /**
         * Compares case-insensitively, so "y" and "Y" both count. Null or any other value gives
         * false.
         */
        public boolean isBuyable() {
            return "Y".equalsIgnoreCase(this.sell_able_yn);
        }

        public String getDevicekey() {
            return this.devicekey;
        }

        public void setDevicekey(String devicekey) {
            this.devicekey = devicekey;
        }

        public String getVol() {
            return this.vol;
        }

        public void setVol(String vol) {
            this.vol = vol;
        }

        public String getPassword_input_yn() {
            return this.password_input_yn;
        }

        public void setPassword_input_yn(String password_input_yn) {
            this.password_input_yn = password_input_yn;
        }

        public String getBookcash() {
            return this.bookcash;
        }

        public void setBookcash(String bookcash) {
            this.bookcash = bookcash;
        }

        public String getSavemoney() {
            return this.savemoney;
        }

        public void setSavemoney(String savemoney) {
            this.savemoney = savemoney;
        }

        public String getGift_card() {
            return this.gift_card;
        }

        public void setGift_card(String gift_card) {
            this.gift_card = gift_card;
        }

        public String getId() {
            return this.id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getMember_name() {
            return this.member_name;
        }

        public void setMember_name(String member_name) {
            this.member_name = member_name;
        }

        public String getOrder_time() {
            return this.order_time;
        }

        public void setOrder_time(String order_time) {
            this.order_time = order_time;
        }

        public String getBefore_series_num() {
            return this.before_series_num;
        }

        public void setBefore_series_num(String before_series_num) {
            this.before_series_num = before_series_num;
        }

        public String getSeries_title() {
            return this.series_title;
        }

        public void setSeries_title(String series_title) {
            this.series_title = series_title;
        }

        public String getComplete_yn() {
            return this.complete_yn;
        }

        public void setComplete_yn(String complete_yn) {
            this.complete_yn = complete_yn;
        }

        public String getCover_book_num() {
            return this.cover_book_num;
        }

        public void setCover_book_num(String cover_book_num) {
            this.cover_book_num = cover_book_num;
        }

        public String getView_yn() {
            return this.view_yn;
        }

        public void setView_yn(String view_yn) {
            this.view_yn = view_yn;
        }

        /**
         * The check is case-sensitive, unlike the other flag helpers, so a lowercase "y" gives
         * false.
         */
        public boolean isView() {
            return "Y".equals(this.view_yn);
        }

        public String getPassword_view_yn() {
            return password_view_yn;
        }

        public void setPassword_view_yn(String password_view_yn) {
            this.password_view_yn = password_view_yn;
        }


        public ArrayList<B2COrder.Coupon> getCouponList() {
            return couponList;
        }

        public void setCouponList(ArrayList<B2COrder.Coupon> couponList) {
            this.couponList = couponList;
        }

        public ArrayList<String> getUnable_message() {
            return unable_message;
        }

        public void setUnable_message(ArrayList<String> unable_message) {
            this.unable_message = unable_message;
        }

        public String getOrder_rental_term() {
            return order_rental_term;
        }

        public void setOrder_rental_term(String order_rental_term) {
            this.order_rental_term = order_rental_term;
        }

        public String getReader_type() {
            return reader_type;
        }

        public void setReader_type(String reader_type) {
            this.reader_type = reader_type;
        }

        public String getFree_ticket_use_yn() {
            return free_ticket_use_yn;
        }

        public void setFree_ticket_use_yn(String free_ticket_use_yn) {
            this.free_ticket_use_yn = free_ticket_use_yn;
        }

        public String getUse_able_free_ticket_count() {
            return use_able_free_ticket_count;
        }

        public void setUse_able_free_ticket_count(String use_able_free_ticket_count) {
            this.use_able_free_ticket_count = use_able_free_ticket_count;
        }

        /**
         * Case-insensitive "Y" check on free_ticket_use_yn. A null value gives false.
         */
        public boolean isFreeTicketUseable() {
            return "Y".equalsIgnoreCase(free_ticket_use_yn);
        }

        public String getFree_ticket_rental_term() {
            return free_ticket_rental_term;
        }

        public void setFree_ticket_rental_term(String free_ticket_rental_term) {
            this.free_ticket_rental_term = free_ticket_rental_term;
        }


        public String getOwn_able_yn() {
            return own_able_yn;
        }

        public void setOwn_able_yn(String own_able_yn) {
            this.own_able_yn = own_able_yn;
        }

        /**
         * True when own_able_yn is "Y" in any case. sameServiceType, orderTypeCount and
         * getMostUseableServiceType all depend on it for the buy option.
         */
        public boolean isOwnUseable() {
            return "Y".equalsIgnoreCase(own_able_yn);
        }

        public String getRental_able_yn() {
            return rental_able_yn;
        }

        public void setRental_able_yn(String rental_able_yn) {
            this.rental_able_yn = rental_able_yn;
        }

        /**
         * True when rental_able_yn is "Y" in any case. It is used for the "rental" option in the
         * helpers below.
         */
        public boolean isRentalUseable() {
            return "Y".equalsIgnoreCase(rental_able_yn);
        }

        /**
         * True when any one of the five availability flags is "Y", ignoring case. For example,
         * only free_ticket_use_yn="y" is enough, even though that flag is not counted by
         * orderTypeCount.
         */
        public boolean isAnyTypeBuyable() {
            return "Y".equalsIgnoreCase(sell_able_yn) || "Y".equalsIgnoreCase(free_ticket_use_yn)
                    || "Y".equalsIgnoreCase(own_able_yn) || "Y".equalsIgnoreCase(rental_able_yn)
                    || "Y".equalsIgnoreCase(long_term_rental_able_yn);
        }

        public String getLong_term_rental_able_yn() {
            return long_term_rental_able_yn;
        }

        public void setLong_term_rental_able_yn(String long_term_rental_able_yn) {
            this.long_term_rental_able_yn = long_term_rental_able_yn;
        }

        /**
         * True when long_term_rental_able_yn is "Y" in any case. It is used for the "rental_10"
         * option.
         */
        public boolean isLongRentalUseable() {
            return "Y".equalsIgnoreCase(long_term_rental_able_yn);
        }

        public String getOwn_price() {
            return own_price;
        }

        public void setOwn_price(String own_price) {
            this.own_price = own_price;
        }

        public String getRental_price() {
            return rental_price;
        }

        public void setRental_price(String rental_price) {
            this.rental_price = rental_price;
        }

        public String getLong_term_rental_price() {
            return long_term_rental_price;
        }

        public void setLong_term_rental_price(String long_term_rental_price) {
            this.long_term_rental_price = long_term_rental_price;
        }

        public String getRental_term() {
            return rental_term;
        }

        public void setRental_term(String rental_term) {
            this.rental_term = rental_term;
        }

        public String getLong_rental_term() {
            return long_rental_term;
        }

        public void setLong_rental_term(String long_rental_term) {
            this.long_rental_term = long_rental_term;
        }

        public String getSeries_count() {
            return this.series_count;
        }

        public void setSeries_count(String series_count) {
            this.series_count = series_count;
        }

        /**
         * Checks whether the current sell_type is still allowed by its matching availability flag.
         * "freeticket", null or any unknown sell_type returns false.
         */
        public boolean sameServiceType() {
            if ("buy".equals(sell_type)) {
                return isOwnUseable();
            } else if ("rental".equals(sell_type)) {
                return isRentalUseable();
            } else if ("rental_10".equals(sell_type)) {
                return  isLongRentalUseable();
            }

            return false;
        }

        /**
         * Counts only the own, rental and long-term rental options, so the result is 0 to 3. For
         * example, own "Y", rental "n" and long-term "y" give 2.
         */
        public int orderTypeCount() {
            int count = 0;
            if (isOwnUseable()) {
                count++;
            }
            if (isRentalUseable()) {
                count++;
            }
            if (isLongRentalUseable()) {
                count++;
            }
            return count;
        }

        /**
         * sell_type is always replaced, but price is only switched for "buy", "rental" and
         * "rental_10". For "freeticket" or any other value, the previous price stays as it was.
         */
        public void changeServiceType(String sellType) {
            this.sell_type = sellType;
            if ("buy".equals(sellType)) {
                this.price = this.own_price;
            } else if ("rental".equals(sellType)) {
                this.price = this.rental_price;
            } else if ("rental_10".equals(sellType)) {
                this.price = this.long_term_rental_price;
            }
        }

        /**
         * Picks the first available option in the fixed order buy, rental, rental_10. For example,
         * rental and long-term rental both "Y" with own "N" gives "rental". It returns null when
         * none is available, and that value can be passed on to changeServiceType.
         */
        public String getMostUseableServiceType() {
            if (isOwnUseable()) {
                return "buy";
            } else if (isRentalUseable()) {
                return "rental";
            } else if (isLongRentalUseable()) {
                return "rental_10";
            }
            return null;
        }

        /**
         * Set by the parsers only when the response contained an error element. Otherwise it stays
         * null.
         */
        private Error error;
        public B2COrder.Error getError() {
            return error;
        }

        public void setError(B2COrder.Error error) {
            this.error = error;
        }

        /**
         * A null error or an error_num of "0" both count as no error. An Error carrying only a
         * message also gives false, because only error_num is checked.
         */
        public boolean hasError() {
            return error != null && error.hasError();
        }

        @Override
        public int describeContents() {
            // Always 0. The parcel holds only strings, lists and nested Parcelables, with no file
            // descriptors.
            return 0;
        }

        /**
         * The write order here must match the reading constructor exactly. Adding a field means
         * adding it at the same position in both places, or every later field will be read into
         * the wrong slot.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.user_num);
            dest.writeString(this.order_num);
            dest.writeString(this.book_num);
            dest.writeString(this.serial_num);
            dest.writeString(this.split_num);
            dest.writeString(this.file_type);
            dest.writeString(this.serialcount);
            dest.writeString(this.title);
            dest.writeString(this.subtitle);
            dest.writeString(this.sell_type);
            dest.writeString(this.price);
            dest.writeString(this.name);
            dest.writeString(this.author);
            dest.writeString(this.publisher);
            dest.writeString(this.expire_date);
            dest.writeString(this.isbn);
            dest.writeString(this.fixed_price);
            dest.writeString(this.series_num);
            dest.writeString(this.sell_yn);
            dest.writeString(this.sell_able_yn);
            dest.writeString(this.devicekey);
            dest.writeString(this.vol);
            dest.writeString(this.password_input_yn);
            dest.writeString(this.bookcash);
            dest.writeString(this.savemoney);
            dest.writeString(this.gift_card);
            dest.writeString(this.id);
            dest.writeString(this.member_name);
            dest.writeString(this.order_time);
            dest.writeString(this.before_series_num);
            dest.writeString(this.series_title);
            dest.writeString(this.complete_yn);
            dest.writeString(this.cover_book_num);
            dest.writeString(this.view_yn);
            dest.writeString(this.password_view_yn);
            dest.writeString(this.reader_type);
            dest.writeString(this.free_ticket_use_yn);
            dest.writeString(this.use_able_free_ticket_count);
            dest.writeString(this.free_ticket_rental_term);
            dest.writeString(this.own_able_yn);
            dest.writeString(this.rental_able_yn);
            dest.writeString(this.long_term_rental_able_yn);
            dest.writeString(this.own_price);
            dest.writeString(this.rental_price);
            dest.writeString(this.long_term_rental_price);
            dest.writeString(this.rental_term);
            dest.writeString(this.long_rental_term);
            dest.writeString(this.series_count);
            // The lists and the error are written after all the strings, and the constructor reads
            // them back in the same sequence: coupons, error, messages, then order_rental_term.
            dest.writeTypedList(this.couponList);
            dest.writeParcelable(this.error, 0);
            dest.writeStringList(this.unable_message);
            dest.writeString(this.order_rental_term);
        }

        /**
         * Reads the fields in the exact order writeToParcel wrote them. Any mismatch shifts every
         * later value into the wrong field.
         */
        public Order(Parcel in) {
            this.user_num = in.readString();
            this.order_num = in.readString();
            this.book_num = in.readString();
            this.serial_num = in.readString();
            this.split_num = in.readString();
            this.file_type = in.readString();
            this.serialcount = in.readString();
            this.title = in.readString();
            this.subtitle = in.readString();
            this.sell_type = in.readString();
            this.price = in.readString();
            this.name = in.readString();
            this.author = in.readString();
            this.publisher = in.readString();
            this.expire_date = in.readString();
            this.isbn = in.readString();
            this.fixed_price = in.readString();
            this.series_num = in.readString();
            this.sell_yn = in.readString();
            this.sell_able_yn = in.readString();
            this.devicekey = in.readString();
            this.vol = in.readString();
            this.password_input_yn = in.readString();
            this.bookcash = in.readString();
            this.savemoney = in.readString();
            this.gift_card = in.readString();
            this.id = in.readString();
            this.member_name = in.readString();
            this.order_time = in.readString();
            this.before_series_num = in.readString();
            this.series_title = in.readString();
            this.complete_yn = in.readString();
            this.cover_book_num = in.readString();
            this.view_yn = in.readString();
            this.password_view_yn = in.readString();
            this.reader_type = in.readString();
            this.free_ticket_use_yn = in.readString();
            this.use_able_free_ticket_count = in.readString();
            this.free_ticket_rental_term = in.readString();
            this.own_able_yn = in.readString();
            this.rental_able_yn = in.readString();
            this.long_term_rental_able_yn = in.readString();
            this.own_price = in.readString();
            this.rental_price = in.readString();
            this.long_term_rental_price = in.readString();
            this.rental_term = in.readString();
            this.long_rental_term = in.readString();
            this.series_count = in.readString();
            // A new list is created before readTypedList fills it, so couponList is non-null after
            // unparceling even if it was null when written.
            this.couponList = new ArrayList<>();
            in.readTypedList(couponList, Coupon.CREATOR);
            // Error's class loader is passed so that readParcelable can find the Error type when
            // it rebuilds the nested object.
            ClassLoader classLoader = Error.class.getClassLoader();
            this.error = in.readParcelable(classLoader);
            // As with couponList, unable_message is always a new non-null list after unparceling.
            this.unable_message = new ArrayList<>();
            in.readStringList(unable_message);
            this.order_rental_term = in.readString();
        }
    }

    /**
     * A coupon offered with an order. findDTO fills member_coupon_num from an attribute and name
     * from the element text.
     */
    public static class Coupon implements Parcelable {

        public static final Creator<Coupon> CREATOR = new Creator<Coupon>() {
            @Override
            public Coupon createFromParcel(Parcel in) {
                return new Coupon(in);
            }

            @Override
            public Coupon[] newArray(int size) {
                return new Coupon[size];
            }
        };

        private String member_coupon_num;
        private String name;        // coupon name
        private String discount_amount;

        public String getMember_coupon_num() {
            return member_coupon_num;
        }

        public void setMember_coupon_num(String member_coupon_num) {
            this.member_coupon_num = member_coupon_num;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDiscount_amount() {
            return discount_amount;
        }

        public void setDiscount_amount(String discount_amount) {
            this.discount_amount = discount_amount;
        }

        public Coupon() {
        }

        /**
         * Reads the three strings in the same order writeToParcel writes them: member_coupon_num,
         * name, then discount_amount.
         */
        public Coupon(Parcel in) {
            member_coupon_num = in.readString();
            name = in.readString();
            discount_amount = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes all three fields as plain strings. The field order here and in Coupon(Parcel)
         * must stay the same.
         */
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(member_coupon_num);
            parcel.writeString(name);
            parcel.writeString(discount_amount);
        }
    }


    /**
     * Holds an error number and message from a response. It is used both standalone and attached
     * to an Order, and findPasswordValidate reuses error_num to carry the validate attribute.
     */
    public static class Error implements Parcelable {

        public static final Parcelable.Creator<B2COrder.Error> CREATOR = new Parcelable.Creator<B2COrder.Error>() {
            public B2COrder.Error createFromParcel(Parcel source) {
                return new B2COrder.Error(source);
            }

            public B2COrder.Error[] newArray(int size) {
                return new B2COrder.Error[size];
            }
        };
        private String error_num;
        private String error_message;

        public String getError_num() {
            return this.error_num;
        }

        public void setError_num(String error_num) {
            this.error_num = error_num;
        }

        public String getError_message() {
            return this.error_message;
        }

        public void setError_message(String error_message) {
            this.error_message = error_message;
        }

        /**
         * Only error_num decides the result. It is true for any non-null value other than "0", so
         * "0" means success and an empty string counts as an error.
         */
        public boolean hasError() {
            return this.error_num != null && !"0".equals(this.error_num);
        }

        public Error() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes error_num and then error_message. Error(Parcel) reads them back in that same
         * order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.error_num);
            dest.writeString(this.error_message);
        }

        public Error(Parcel in) {
            this.error_num = in.readString();
            this.error_message = in.readString();
        }
    }
}
