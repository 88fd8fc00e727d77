/*
 * Checks the next-volume order flow against rows stored with StandIn. offer() stores one row and
 * has a fresh B2COrder fetch and parse it, and each test reads the resulting Order or the order
 * screen built from it. The first test traces how the chosen order type changes the price and
 * which types count as offered. The second shows each billing call coming back refused. The third
 * starts OrderTypeActivity with an Order and a flag and reads which radio button starts checked
 * and what confirm and cancel do.
 */
package com.melveto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melveto.StandIn;
import com.melveto.digitallibrary.R;
import com.melveto.hyoyeon.job.B2COrder;
import com.melveto.hyoyeon.job.B2COrder.Order;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The next volume's order rules: the store's offer as parsed, the choice of order type and price, the billing refusal. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {
    /**
     * offer() stores its row as offers/b1-next.txt, the book and flag this URL asks for; the first
     * test swaps flag=next for flag=prev to ask for an item with no stored row.
     */
    private static final String NEXT = "https://www.ebookshop.example/xml/b2c_order_next.asp?os=android&member_num=u1&book_num=b1&flag=next";

    @Before
    public void clearServer() {
        // Clears StandIn before each test so that rows one test stores do not answer the next
        // test's requests.
        StandIn.clear();
    }

    /**
     * The arguments alternate field name and value, so their count is even; the row is stored,
     * then fetched and parsed by a new B2COrder.
     */
    private static Order offer(String... pairs) throws Exception {
        StandIn.rows("offers/b1-next.txt", StandIn.row(pairs));
        return new B2COrder().getOrder(NEXT);
    }

    @Test
    public void theOfferIsParsedAndItsTypeChangesThePrice() throws Exception {
        // Own is offered at 3000 and long-term rental at 2000 (its flag in lower case "y"), short
        // rental is not, and the store names buy as the sell type.
        Order order = offer("book_num", "b2", "title", "Next", "sell_yn", "N", "sell_able_yn", "N", "sell_type", "buy",
                "own_able_yn", "Y", "own_price", "3000", "rental_able_yn", "N", "long_term_rental_able_yn", "y",
                "long_term_rental_price", "2000", "price", "3000", "free_ticket_use_yn", "N", "id", "reader1");
        assertEquals("b2", order.getBook_num());
        assertFalse(order.hasError());
        assertFalse(order.isBuyDone());
        assertTrue("own and long rental are buyable", order.isAnyTypeBuyable());
        // The two counted types are own and long-term rental, the two whose able flags are set.
        assertEquals(2, order.orderTypeCount());
        assertTrue(order.sameServiceType());
        // rental_10 is the long-term rental type: the price becomes long_term_rental_price, 2000,
        // and the choice still matches an offered type.
        order.changeServiceType("rental_10");
        assertEquals("2000", order.getPrice());
        assertTrue(order.sameServiceType());
        // rental_able_yn is N, so choosing plain rental leaves the chosen type unmatched.
        order.changeServiceType("rental");
        assertFalse("rental is not offered", order.sameServiceType());
        // Even with rental chosen, the most usable type reported is buy, the offered own type.
        assertEquals("buy", order.getMostUseableServiceType());

        // Zero price and usable free tickets: the Order reports both, but with no own or rental
        // flag set no service type is named.
        Order free = offer("book_num", "b2", "sell_able_yn", "Y", "price", "0", "free_ticket_use_yn", "Y",
                "use_able_free_ticket_count", "3");
        assertTrue(free.isZeroPrice());
        assertTrue(free.isFreeTicketUseable());
        assertNull("no paid type: no service type to order", free.getMostUseableServiceType());

        // No row is stored for flag=prev, so the parsed Order names b1, the book in the URL, and
        // stays buyable.
        Order none = new B2COrder().getOrder(NEXT.replace("flag=next", "flag=prev"));
        assertEquals("without an offer the stand-in names the asked item, unbought", "b1", none.getBook_num());
        assertTrue(none.isBuyable());
    }

    @Test
    public void billingRefusesTheCartThePaymentAndTheFreeTicket() throws Exception {
        // No rows are stored in this test, so each billing call comes back refused; 9002 is the
        // cart's error number the test pins.
        B2COrder b2c = new B2COrder();
        B2COrder.Error cart = b2c.orderCart("https://www.ebookshop.example/xml/b2c_order_cart.asp?os=android&member_num=u1&book_num=b2");
        assertTrue(cart.hasError());
        assertEquals("9002", cart.getError_num());
        // A refused payment returns a list of one Order that carries the error and no book number.
        ArrayList<Order> paid = b2c.payProcess("https://www.ebookshop.example/xml/b2c_order_process.asp?os=android&member_num=u1&book_num=b2");
        assertEquals(1, paid.size());
        assertTrue(paid.get(0).hasError());
        assertNull("a refusal carries no bought item", paid.get(0).getBook_num());
        assertTrue(b2c.freeticket("https://www.ebookshop.example/xml/b2c_order_freeticket.asp?os=android&member_num=u1&book_num=b2").get(0).hasError());
        // validatePassword reports success as error_num Y, so any other value means refused.
        assertFalse("the password check refuses", "Y".equals(
                b2c.validatePassword("https://www.ebookshop.example/xml/validate_password.asp?member_num=u1&password=x").getError_num()));
    }

    /** OrderTypeActivity as the viewer starts it (ContinuousOrderCheckHelper.openOrderTypeActivity). */
    private static OrderTypeActivity types(Order order, int flag) {
        // The Order and the flag go as intent extras; setup() runs create, start and resume, so
        // the views are filled when the activity is returned.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderTypeActivity.class)
                .putExtra("order", order).putExtra("flag", flag);
        return Robolectric.buildActivity(OrderTypeActivity.class, intent).setup().get();
    }

    @Test
    public void theOrderTypeScreenChoosesTheStoresTypeAndTheFreeTicketFirst() throws Exception {
        // With flag 0 the prevNextTv text below is the one checked, and sell_type rental_10 makes
        // the long-rental radio start checked although own is offered too.
        OrderTypeActivity longRental = types(offer("book_num", "b2", "title", "Next", "sell_able_yn", "Y", "sell_type", "rental_10",
                "own_able_yn", "Y", "own_price", "3000", "long_term_rental_able_yn", "Y", "long_term_rental_price", "2000"), 0);
        assertEquals("이전 권을 ", ((TextView) longRental.findViewById(R.id.prevNextTv)).getText().toString());
        assertTrue("the long rental the store named is chosen", ((CompoundButton) longRental.findViewById(R.id.rental10Radio)).isChecked());
        assertFalse(((CompoundButton) longRental.findViewById(R.id.buyRadio)).isChecked());

        // With free tickets usable the free-ticket radio starts checked ahead of buy, the store's
        // sell type, and freeTicketTv shows the count 3 through freeticket_available.
        OrderTypeActivity ticket = types(offer("book_num", "b2", "sell_able_yn", "Y", "sell_type", "buy", "own_able_yn", "Y",
                "own_price", "3000", "free_ticket_use_yn", "Y", "use_able_free_ticket_count", "3", "free_ticket_rental_term", "2"), 1);
        assertTrue(((CompoundButton) ticket.findViewById(R.id.freeTicketRadio)).isChecked());
        assertFalse(((CompoundButton) ticket.findViewById(R.id.buyRadio)).isChecked());
        assertEquals(ticket.getString(R.string.freeticket_available, "3"), ((TextView) ticket.findViewById(R.id.freeTicketTv)).getText().toString());

        // No sell_type and no free ticket leave every radio unchecked, so confirm only shows the
        // select_service_type toast.
        OrderTypeActivity none = types(offer("book_num", "b2", "sell_able_yn", "Y", "own_able_yn", "Y", "own_price", "3000"), 1);
        none.findViewById(R.id.confirmBtn).performClick();
        assertEquals(none.getString(R.string.select_service_type), ShadowToast.getTextOfLatestToast());
        none.findViewById(R.id.cancelBtn).performClick();
        // Cancel finishes the screen with result code 8.
        assertTrue(none.isFinishing());
        assertEquals(8, shadowOf(none).getResultCode());
    }
}
