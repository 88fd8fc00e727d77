/*
 * Fetches an XML order response from the address given to the constructor and turns each <row>
 * under <root> into a flat JSONObject of string values, filing it into one of two JSONArrays.
 * process() gets the text through the inherited get() and hands it to readXmlToJson, which walks
 * the rows in document order. The arrays and user_num are filled as a side effect, so the getters
 * only return data after process() has run. The arrays are created once in the constructor and
 * never cleared, so a second process() call appends to what the first one filed.
 */
package com.melveto.hyoyeon.job;

import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.telvetro.openoz.xml.XPathReader;

import java.io.IOException;
import java.net.URLDecoder;

import javax.xml.xpath.XPathConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Extends UrlGet for its get(String) method, which process() uses to obtain the response text.
 */
public class B2CDownService extends UrlGet {
    /**
     * Rows with a non-empty book_num and no non-empty serial_num, in response order; each element
     * is a JSONObject whose values are all strings.
     */
    private JSONArray book;
    /**
     * Rows with a non-empty serial_num, in response order; a row lands here even when it also
     * carries a book_num.
     */
    private JSONArray serial;

    /**
     * Request address, passed unchanged to get() by process().
     */
    private String cb;
    /**
     * Last user_num attribute met in any row; stays null when no row has one.
     */
    private String user_num;

    /**
     * Bundles one DownloadDTO with one SerialSplitDTO. It is a non-static inner class, so creating
     * one needs an enclosing B2CDownService instance, and its constructor is package-private.
     */
    public class Pair{
        Pair(DownloadDTO book, SerialSplitDTO serial)
        {
            this.book=book;
            this.serial=serial;
        }

        //get
        public DownloadDTO getBook(){
            return this.book;
        }
        public SerialSplitDTO getSerial()
        {
            return this.serial;
        }

        //download 책과 시리얼스플릿을 한 객체에 담습니다.
        private DownloadDTO book;
        private SerialSplitDTO serial;
    }

    /**
     * Only stores the address and prepares empty arrays; no request is made until process().
     */
    public B2CDownService(String cb){
        this.cb = cb;
        this.book = new JSONArray();
        this.serial = new JSONArray();
    }

    /**
     * IOException from get() or from decoding target_page_url, and JSONException from org.json,
     * propagate to the caller; rows filed before a failure stay in the arrays.
     */
    public void process() throws IOException, JSONException {
        readXmlToJson(get(this.cb));
    }

    /**
     * Returns the field itself, so changes made by the caller change this service's state.
     */
    public JSONArray getBookJSONArray(){
        return this.book;
    }

    public JSONArray getSerialJSONArray()
    {
        return this.serial;
    }

    /**
     * Reflects whichever row supplied user_num last; when rows disagree, earlier values are
     * overwritten.
     */
    public String getUser_num()
    {
        return this.user_num;
    }

    /**
     * Reads each row's attributes by exact name into locals, then writes every known field into a
     * new JSONObject with "" as the default, and finally files the object by serial_num and
     * book_num. Attributes with any other name are dropped.
     */
    private void readXmlToJson(String xml) throws JSONException, IOException {
        //xml 응답을 읽어옵니다.
        XPathReader reader = new XPathReader(xml);

        // 실제 볼 내용 부분 (row 노드만 존재)을 포함하는 root 엘리먼트를 읽어옵니다.
        // XPATH 형식으로 "/root" 경로에 있는 DOM 노드를 읽어드립니다.
        Node result = (Node) reader.read("/root", XPathConstants.NODE);
        // A null result, when there is no root element at the top, makes the method return with
        // both arrays unchanged.
        NodeList rows;
        NamedNodeMap attrs;
        Node row;
        Node attr;
        int i,j;

        // root 엘리먼트에 속한 모든 노드(row=책)들을 읽어옵니다.
        if(result != null) {
            // Child nodes include whitespace text nodes between elements, named "#text", which the
            // name check below skips.
            rows = result.getChildNodes();
            int length = rows.getLength();

            // row 노드에 속한 속성을 읽어옵니다.
            for (i = 0; i < length; i++) {
                row = rows.item(i);

                // 만일 row 노드가 아니면 버립니다.
                if (row == null || !"row".equals(row.getNodeName()))
                    continue;

                // row 노드의 속성을 읽어옵니다.
                attrs = row.getAttributes();

                //row 하나의 값을 obj 하나에 담습니다. 한 obj 는 한줄이 됩니다.
                String order_num = null;
                // All locals start as null for every row, so an attribute missing from this row
                // never carries over from the previous one; only user_num, kept in the field,
                // does.
                String book_num = null;
                String serial_num = null;
                String split_num = null;
                String file_type = null;
                String serialcount= null;
                String title = null;
                String author = null;
                String publisher = null;
                String subtitle = null;
                String service_type = null;
                String expire_date = null;
                String isbn = null;
                String fixed_price = null;
                String series_num = null;
                String name = null;
                String view_yn= null;
                String download_yn= null;
                String order_time= null;
                String before_series_num= null;
                String series_title= null;
                String complete_yn= null;
                String cover_book_num= null;
                String reader_type= null;
                String target_page_url= null;
                //series_count 총회차수입니다.
                String series_count=null;
                String order_rental_term = null;

                // Unknown attribute names fall through every branch and are ignored.
                for (j = 0; j < attrs.getLength(); j++) {
                    attr = attrs.item(j);

                    // user_num은 필드에 저장되어 다음 row에도 유지됩니다.
                    if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "user_num".equals(attr.getNodeName())) {
                        this.user_num = attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "order_num".equals(attr.getNodeName())) {
                        order_num = attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "book_num".equals(attr.getNodeName())) {
                        book_num = attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "serial_num".equals(attr.getNodeName())) {
                        serial_num= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "split_num".equals(attr.getNodeName())) {
                        split_num= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "file_type".equals(attr.getNodeName())) {
                        file_type= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "serialcount".equals(attr.getNodeName())) {
                        serialcount= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "title".equals(attr.getNodeName())) {
                        title= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "author".equals(attr.getNodeName())) {
                        author= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "publisher".equals(attr.getNodeName())) {
                        publisher= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "subtitle".equals(attr.getNodeName())) {
                        subtitle= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "service_type".equals(attr.getNodeName())) {
                        service_type= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "expire_date".equals(attr.getNodeName())) {
                        expire_date= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "isbn".equals(attr.getNodeName())) {
                        isbn= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "fixed_price".equals(attr.getNodeName())) {
                        fixed_price= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "series_num".equals(attr.getNodeName())) {
                        series_num= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "name".equals(attr.getNodeName())) {
                        name= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "view_yn".equals(attr.getNodeName())) {
                        view_yn= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "download_yn".equals(attr.getNodeName())) {
                        download_yn= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "order_time".equals(attr.getNodeName())) {
                        order_time= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "before_series_num".equals(attr.getNodeName())) {
                        before_series_num= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "series_title".equals(attr.getNodeName())) {
                        series_title= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "complete_yn".equals(attr.getNodeName())) {
                        complete_yn= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "cover_book_num".equals(attr.getNodeName())) {
                        cover_book_num= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "reader_type".equals(attr.getNodeName())) {
                        reader_type= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "target_page_url".equals(attr.getNodeName())) {
                        target_page_url= attr.getTextContent();
                        // An empty value is not decoded and stays "". URLDecoder turns %XX
                        // sequences into UTF-8 characters and '+' into a space, so "a%2Fb+c"
                        // becomes "a/b c"; a malformed escape such as "%zz" throws
                        // IllegalArgumentException.
                        if(target_page_url != null && !"".equals(target_page_url)){
                            target_page_url = URLDecoder.decode(target_page_url, "utf-8");
                        }
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "series_count".equals(attr.getNodeName())) {
                        series_count= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "order_rental_term".equals(attr.getNodeName())) {
                        order_rental_term= attr.getTextContent();
                    }
                }

                JSONObject object = new JSONObject();

                //값이 없는 필드에는 ""을 넣습니다.
                if(this.user_num != null){object.put("user_num", this.user_num);}else{ object.put("user_num", "");}
                if(order_num != null){object.put("order_num", order_num);}else{ object.put("order_num", "");}
                // book_num and serial_num are written only when present, unlike the other fields;
                // when both are absent, book_num is set to "" so the key exists, but the row is
                // then filed in neither array.
                if(book_num != null){object.put("book_num", book_num);}
                if(serial_num != null){object.put("serial_num", serial_num);}
                if(book_num == null && serial_num == null){  object.put("book_num", "");}

                //각각 없으면 null이 생기니 ""으로...
                if(title != null){object.put("title", title);}else{ object.put("title", "");}
                if(subtitle != null){object.put("subtitle", subtitle);}else{ object.put("subtitle", "");}
                if(split_num != null){object.put("split_num", split_num);}else{ object.put("split_num", "");}
                if(file_type != null){object.put("file_type", file_type);}else{ object.put("file_type", "");}
                if(serialcount != null){object.put("serialcount", serialcount);}else{ object.put("serialcount", "");}
                if(name != null){object.put("name", name);}else{ object.put("name", "");}
                if(author != null){object.put("author", author);}else{ object.put("author", "");}
                if(publisher != null){object.put("publisher", publisher);}else{ object.put("publisher", "");}
                if(service_type != null){object.put("service_type", service_type);}else{ object.put("service_type", "");}
                if(expire_date != null){object.put("expire_date", expire_date);}else{ object.put("expire_date", "");}
                if(isbn != null){object.put("isbn", isbn);}else{ object.put("isbn", "");}
                if(fixed_price != null){object.put("fixed_price", fixed_price);}else{ object.put("fixed_price", "");}
                if(series_num != null){object.put("series_num", series_num);}else{ object.put("series_num", "");}
                if(view_yn != null){object.put("view_yn", view_yn);}else{ object.put("view_yn", "");}
                if(download_yn != null){object.put("download_yn", download_yn);}else{ object.put("download_yn", "");}
                if(order_time != null){object.put("order_time", order_time);}else{ object.put("order_time", "");}
                if(before_series_num != null){object.put("before_series_num", before_series_num);}else{ object.put("before_series_num", "");}
                if(series_title != null){object.put("series_title", series_title);}else{ object.put("series_title", "");}
                if(complete_yn != null){object.put("complete_yn", complete_yn);}else{ object.put("complete_yn", "");}
                if(cover_book_num != null){object.put("cover_book_num", cover_book_num);}else{ object.put("cover_book_num", "");}
                if(reader_type != null){object.put("reader_type", reader_type);}else{ object.put("reader_type", "");}
                if(target_page_url != null){object.put("target_page_url", target_page_url);}else{ object.put("target_page_url", "");}

                //serial_num이 있으면 serial, 없고 book_num이 있으면 book으로 분류합니다.
                if(!object.isNull("serial_num") && !"".equals(object.getString("serial_num"))){
                    // Reached when serial_num is non-empty, whatever book_num holds. isNull is
                    // also true for an absent key, so a row with serial_num="" and no book_num
                    // attribute fails both tests and is filed nowhere, as is a row with neither
                    // attribute, whose book_num was set to "".
                    this.serial.put(object);
                }else if(!object.isNull("book_num")  && !"".equals(object.getString("book_num"))){
                    // Reached, for example, by book_num="B1" with no serial_num attribute.
                    this.book.put(object);
                }

                //회차 관련 데이터는 값이 있을 때만 넣습니다.
                if(series_count != null){
                    // series_count and order_rental_term are added after the row was filed and
                    // only when present, so unlike the fields above they can be missing from the
                    // object rather than "", and they never affect which array the row joins.
                    object.put("series_count", series_count);
                }
                if(order_rental_term != null){
                    object.put("order_rental_term", order_rental_term);
                }
            }
        }
    }
}
