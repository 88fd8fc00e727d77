/*
 * Fetches a per-order file list as XML and maps each <row> under <root> into typed DTOs. process()
 * picks one of two requests by whether a serial number was given. Without one, readBook builds a
 * DownloadDTO per row into list; with one, readSerial builds a SerialSplitDTO per row into
 * seriallist and a single summary DownloadDTO from the first row into serial. Only the structures
 * of the chosen branch are filled, so the other getters keep returning null, and process() must
 * run before any getter. Some numeric parses catch NumberFormatException and others let it leave
 * process().
 */
package com.melveto.hyoyeon.job;

import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.telvetro.openoz.xml.XPathReader;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Extends UrlGet for get(String), which process() calls with the full request address.
 */
public class B2CWebService extends UrlGet {
    /**
     * Sent as the order_num query value in both requests.
     */
    private String order_num;
    /**
     * Selects the branch in process(): null or "" means the book list, anything else the serial
     * list.
     */
    private String serial_num;

    /**
     * Null until process() has taken the book branch; each readBook call replaces it with a fresh
     * list.
     */
    public ArrayList<DownloadDTO> getList() {
        return list;
    }

    /**
     * Null unless readSerial has seen at least one row.
     */
    public DownloadDTO getSerial(){return serial;}
    /**
     * Null until process() has taken the serial branch; each readSerial call replaces it.
     */
    public ArrayList<SerialSplitDTO> getSeriallist(){return seriallist;}
    private ArrayList<DownloadDTO> list;
    private ArrayList<SerialSplitDTO> seriallist;
    /**
     * Set from the first row only and never reset by later readSerial calls, so a second process()
     * keeps the summary from the first.
     */
    private DownloadDTO serial;
    /**
     * Only stores the values; no request is made here.
     */
    public B2CWebService(String order_num, String serial_num){
        this.order_num = order_num;
        this.serial_num = serial_num;
    }

    /**
     * The query string is built by plain concatenation, so both values go into the address exactly
     * as given. NumberFormatException from the parses in either reader is unchecked and can leave
     * this method too.
     */
    public void process() throws IOException {
        if(this.serial_num == null || "".equals(this.serial_num)) {
            readBook(get("https://www.ebook-shop.example/xml/b2c_order_book_file_list.asp?os=android&order_num=" + order_num));
        }
        //시리얼넘버가 있으면 여기로 옵니다.
        else{
            readSerial(get("https://www.ebook-shop.example/xml/b2c_order_book_file_list.asp?os=android&order_num=" + order_num+"&serial_num="+serial_num));
        }
    }

    /**
     * Builds one DownloadDTO per row, in response order. Values are passed on as strings, except
     * fixed_price, order_num, service_type, complete_yn, series_count and order_rental_term, which
     * become ints.
     */
    private void readBook(String xml) throws IOException {
        //xml 응답을 읽어옵니다.
        XPathReader reader = new XPathReader(xml);
        // Created before the root lookup, so a response without <root> still yields an empty list
        // rather than null.
        list = new ArrayList<DownloadDTO>();

        // 실제 볼 내용 부분 (row 노드만 존재)을 포함하는 root 엘리먼트를 읽어옵니다.
        // XPATH 형식으로 "/root" 경로에 있는 DOM 노드를 읽어드립니다.
        Node result = (Node) reader.read("/root", XPathConstants.NODE);
        NodeList rows;
        NamedNodeMap attrs;
        Node row;
        Node attr;
        int i,j;

        // root 엘리먼트에 속한 모든 노드(row=책)들을 읽어옵니다.
        if(result != null) {
            // Child nodes include whitespace text nodes named "#text", which the row-name check
            // skips.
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

                //row 하나의 값을 dto 하나에 담습니다.
                String user_num = null;
                // Locals are reset for every row, so an attribute absent from this row is null
                // here even if the previous row had it.
                String order_num = null;
                String book_num = null;
                String split_num = null;
                String file_type = null;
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
                String reader_type= null;
                String order_time= null;
                String before_series_num= null;
                String series_title= null;
                String complete_yn= null;
                String cover_book_num= null;
                // Stays 0 unless a complete_yn attribute is seen.
                int    complete = 0;

                //series_count 총회차수입니다.
                String series_count=null;
                String order_rental_term = null;

                for (j = 0; j < attrs.getLength(); j++) {
                    attr = attrs.item(j);

                    // Names are matched exactly and case-sensitively; other attributes, such as
                    // view_yn or download_yn, are ignored in this branch.
                    if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "user_num".equals(attr.getNodeName())) {
                        user_num = attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "order_num".equals(attr.getNodeName())) {
                        order_num = attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "book_num".equals(attr.getNodeName())) {
                        book_num = attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "split_num".equals(attr.getNodeName())) {
                        split_num= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "file_type".equals(attr.getNodeName())) {
                        file_type= attr.getTextContent();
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
                    }
                    else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "reader_type".equals(attr.getNodeName())) {
                        reader_type= attr.getTextContent();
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
                        // Only the exact string "Y" gives 1; "y", "N" or "" give 0.
                        complete = complete_yn.equals("Y") ? 1 : 0;
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "cover_book_num".equals(attr.getNodeName())) {
                        cover_book_num= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "series_count".equals(attr.getNodeName())) {
                        series_count= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "order_rental_term".equals(attr.getNodeName())) {
                        order_rental_term= attr.getTextContent();
                    }
                }

                DownloadDTO dto = new DownloadDTO();
                dto.setAuthor(author);
                dto.setBook_num(book_num);
                dto.setExpire_date(expire_date);
                dto.setFile_type(file_type);
                // A missing or empty fixed_price leaves the DTO's value unset; non-numeric text
                // such as "1,000" throws NumberFormatException, which is not caught here.
                if(fixed_price != null && !"".equals(fixed_price)){dto.setFixed_price( Integer.parseInt(fixed_price));}
                dto.setIsbn(isbn);
                dto.setName(name);
                // Parsed to int, for example "1234" becomes 1234, under the same rules as
                // fixed_price.
                if(order_num != null && !"".equals(order_num)){dto.setOrder_num( Integer.parseInt(order_num) );}
                dto.setPublisher(publisher);
                dto.setSeries_num(series_num);
                // Maps the service_type string to a code: buy gives 1, rental 6, freeticket 7 and
                // rental_10 gives 10; any other value, including a missing one, also gives 1.
                if("buy".equals(service_type)){ dto.setService_type(1); }
                else if("rental".equals(service_type)){ dto.setService_type(6); }
                else if("freeticket".equals(service_type)){ dto.setService_type(7); }
                else if("rental_10".equals(service_type)){ dto.setService_type(10); }
                else { dto.setService_type(1);}

                dto.setSplit_num(split_num);
                dto.setSubtitle(subtitle);
                dto.setTitle(title);
                dto.setUser_num(user_num);
                dto.setReader_type(reader_type);
                dto.setOrder_time(order_time);
                dto.setBefore_series_num(before_series_num);
                dto.setSeries_title(series_title);
                // Receives the 0/1 value derived above rather than the complete_yn text.
                dto.setComplete_yn(complete);
                dto.setCover_book_num(cover_book_num);

                //숫자가 아닌 값은 무시합니다.
                if(series_count != null && !"".equals(series_count)){
                    // Unlike fixed_price, a non-numeric value here is caught: the stack trace is
                    // printed and the row is still added, without series_count.
                    try{
                        dto.setSeries_count(Integer.parseInt(series_count));
                    }catch (NumberFormatException e){
                        e.printStackTrace();
                    }
                }
                // Handled like series_count: a parse failure is printed and the term is left
                // unset.
                if(order_rental_term != null && !"".equals(order_rental_term)) {
                    try{
                        dto.setOrder_rental_term(Integer.parseInt(order_rental_term));
                    }catch (NumberFormatException e){
                        e.printStackTrace();
                    }
                }

                // Every row element is added, even one with no attributes, whose DTO then holds
                // nulls and service type 1.
                list.add(dto);
            }
        }
    }


    /**
     * Builds one SerialSplitDTO per row into seriallist and, from the first row, the summary
     * DownloadDTO in serial. title, author, publisher, user_num and order_num are read for every
     * row but used only for that summary, so their values in later rows have no effect.
     */
    private void readSerial(String xml) throws IOException {
        //xml 응답을 읽어옵니다.
        XPathReader reader = new XPathReader(xml);
        // As with list in readBook, replaced before the root lookup, so a missing <root> gives an
        // empty list.
        seriallist = new ArrayList<SerialSplitDTO>();

        // 실제 볼 내용 부분 (row 노드만 존재)을 포함하는 root 엘리먼트를 읽어옵니다.
        // XPATH 형식으로 "/root" 경로에 있는 DOM 노드를 읽어드립니다.
        Node result = (Node) reader.read("/root", XPathConstants.NODE);
        NodeList rows;
        NamedNodeMap attrs;
        Node row;
        Node attr;
        int i,j;

        // root 엘리먼트에 속한 모든 노드(row=회차)들을 읽어옵니다.
        if(result != null) {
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

                //row 하나의 값을 dto 하나에 담습니다.
                String user_num = null;
                String order_num = null;
                String serial_num = null;
                String split_num = null;
                String file_type = null;
                String title = null;
                String author = null;
                String publisher = null;
                String serialcount = null;
                String isbn = null;
                String fixed_price = null;
                String name = null;
                String view_yn= null;
                String download_yn= null;
                String order_time= null;
                String order_rental_term = null;

                for (j = 0; j < attrs.getLength(); j++) {
                    attr = attrs.item(j);

                    // The matched names differ from readBook: serial_num, serialcount, view_yn and
                    // download_yn are read here, while book_num, service_type, the series fields
                    // and complete_yn are not.
                    if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "user_num".equals(attr.getNodeName())) {
                        user_num = attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "order_num".equals(attr.getNodeName())) {
                        order_num = attr.getTextContent();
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
                            && "title".equals(attr.getNodeName())) {
                        title= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "author".equals(attr.getNodeName())) {
                        author= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "publisher".equals(attr.getNodeName())) {
                        publisher= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "serialcount".equals(attr.getNodeName())) {
                        serialcount= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "isbn".equals(attr.getNodeName())) {
                        isbn= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "fixed_price".equals(attr.getNodeName())) {
                        fixed_price= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "name".equals(attr.getNodeName())) {
                        name= attr.getTextContent();
                    }
                    else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "view_yn".equals(attr.getNodeName())) {
                        view_yn= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "download_yn".equals(attr.getNodeName())) {
                        download_yn= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "order_time".equals(attr.getNodeName())) {
                        order_time= attr.getTextContent();
                    } else if (attr.getNodeType() == Node.ATTRIBUTE_NODE
                            && "order_rental_term".equals(attr.getNodeName())) {
                        order_rental_term= attr.getTextContent();
                    }
                }
                // 첫 row로 시리얼 전체를 나타내는 DownloadDTO를 만듭니다.
                if (this.serial == null) {
                    // The summary uses serial_num as its book number, the fixed service type 2 and
                    // the fixed split number "000", whatever the rows carry.
                    this.serial = new DownloadDTO();
                    this.serial.setAuthor(author);
                    this.serial.setBook_num(serial_num);
                    this.serial.setFile_type(file_type);
                    if(fixed_price != null  && !"".equals(fixed_price) ){this.serial.setFixed_price(Integer.parseInt(fixed_price));}
                    this.serial.setIsbn(isbn);
                    // order_num is parsed without an empty check, so a first row lacking it makes
                    // Integer.parseInt throw NumberFormatException and ends readSerial before any
                    // row is added.
                    this.serial.setOrder_num(Integer.parseInt(order_num));
                    this.serial.setPublisher(publisher);
                    this.serial.setService_type(2);
                    this.serial.setSplit_num("000");
                    this.serial.setTitle(title);
                    this.serial.setUser_num(user_num);
                }

                // A new DTO for every row; serialcount is parsed like fixed_price, with no catch
                // for non-numeric text.
                SerialSplitDTO dto = new SerialSplitDTO();
                if(serialcount != null && !"".equals(serialcount)){dto.setSerialcount(Integer.parseInt(serialcount));   }
                dto.setSplit_num(split_num);
                dto.setFile_type(file_type);
                dto.setName(name);

                // fixed_price and isbn go both to the summary and to each row's DTO.
                if(fixed_price != null && !"".equals(fixed_price)){dto.setFixed_price(Integer.parseInt(fixed_price));}
                dto.setIsbn(isbn);
                dto.setView_yn(view_yn);
                dto.setDownload_yn(download_yn);
                dto.setOrder_time(order_time);

                //주문 대여 기간
                if(order_rental_term != null && !"".equals(order_rental_term)) {
                    // A parse failure is printed and the term left unset; the row is still added
                    // below.
                    try{
                        dto.setOrder_rental_term(Integer.parseInt(order_rental_term));
                    }catch (NumberFormatException e){
                        e.printStackTrace();
                    }
                }
                // Rows are appended in response order, so index i matches the i-th <row> element;
                // the summary built from the first row is not part of this list.
                seriallist.add(dto);
            }
        }
    }
}
