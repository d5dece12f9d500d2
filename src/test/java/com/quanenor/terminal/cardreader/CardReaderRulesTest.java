/*
 * Checks low-level rules on their own, with no terminal session: TLV tag and length decoding, the
 * JSON-configured field validator, the card-number and phone watchers on real EditText views, and
 * the step from a named flow screen to its activity. A fresh FragmentActivity for each test
 * instance hosts every view and fragment. Validation rules and screens are parsed from inline JSON
 * through the same JsonHelperFactory parser, so renaming a JSON field breaks these tests.
 */
package com.quanenor.terminal.cardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.PhoneSpec;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.serverdriven.model.Validation;
import com.fenvevo.merchant.ui.Activities.DashboardActivity;
import com.fenvevo.merchant.ui.Activities.LoginActivity;
import com.fenvevo.merchant.ui.Fragments.CheckoutFragmentFactory;
import com.fenvevo.merchant.validators.FieldValidator;
import com.fenvevo.merchant.validators.ValidPhoneWatcher;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.utils.tlv.ConstructedObject;
import com.fenvevo.readerlib.utils.tlv.Parser;
import com.fenvevo.readerlib.utils.tlv.TlvObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * The rules the SDK's reader and screens rest on: TLV lengths and constructed tags, the field validators and watchers,
 * a static screen that a flow names and that opens as its own activity.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderRulesTest {

    private static byte[] bytes(int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int v : values) out.write(v);
        return out.toByteArray();
    }

    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    @Test
    public void tlvReadsLongLengthsMultiByteTagsAndConstructedTags() {
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        // 0x9F has its low five bits all set, so the tag continues into 0x1E; 0x81 says one length
        // byte follows, and 0x80 gives 128.
        inner.write(0x9F); inner.write(0x1E); inner.write(0x81); inner.write(0x80); // two-byte tag, length 128 in long form
        inner.write(new byte[128], 0, 128);
        inner.write(0x5A); inner.write(0x02); inner.write(0x12); inner.write(0x34);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // The inner body is 4 + 128 + 4 = 136 bytes, written after 0x81 as a single length byte;
        // 0xE1 carries the 0x20 bit.
        all.write(0xE1); all.write(0x81); all.write(inner.size()); // constructed: bit 6 of the first tag byte
        all.write(inner.toByteArray(), 0, inner.size());
        all.write(0x8A); all.write(0x00); // empty primitive after it

        Vector<TlvObj> tlvs = Parser.parse(all.toByteArray());
        assertEquals(2, tlvs.size());
        Vector<TlvObj> children = ((ConstructedObject) tlvs.get(0)).getValueVector();
        assertEquals(128, Parser.findTagInVector(children, 0x9F1E).getValueBytes().length);
        assertArrayEquals(bytes(0x12, 0x34), Parser.findTagInVector(children, 0x5A).getValueBytes());
        // An empty value reads back as null, not as a zero-length array. The lookup is not
        // recursive: 5A sits only inside the constructed tag, so searching the top level finds
        // nothing.
        assertNull(Parser.findTagInVector(tlvs, 0x8A).getValueBytes());
        assertNull(Parser.findTagInVector(tlvs, 0x5A));

        // A declared length of five with only one byte present is refused. So is a four-byte
        // long-form length, even though its one-byte value is there.
        assertThrows(PinPlusParseErrorException.class, () -> Parser.parse(bytes(0x5A, 0x05, 0x01)));
        assertThrows(PinPlusParseErrorException.class, () -> Parser.parse(bytes(0x5A, 0x84, 0, 0, 0, 1, 0)));
    }

    private FieldValidator validator(EditText field, String json) throws Exception {
        return new FieldValidator(field, JsonHelperFactory.getParser().parse(json, Validation.class));
    }

    @Test
    public void fieldValidatorChecksTypingRequiredPatternAndLuhn() throws Exception {
        EditText card = new EditText(activity);
        FieldValidator cardValidator = validator(card, "{\"type\":\"LUHN\",\"regex\":\"\\\\d{13,19}\",\"error_message\":\"Bad card\","
                + "\"regex_during_typing\":\"\\\\d*\",\"error_during_typing\":\"Digits only\"}");
        // Passes despite the spaces, so they are not held against the digit patterns; changing the
        // last digit to 2 breaks the Luhn check and gives the final error message.
        card.setText("4111 1111 1111 1111");
        assertTrue(cardValidator.validate());
        card.setText("4111 1111 1111 1112");
        assertFalse(cardValidator.validate());
        assertEquals("Bad card", card.getError().toString());
        // A letter fails the during-typing pattern, so that pattern's own message is shown instead
        // of the final one.
        card.setText("4111 x");
        assertFalse(cardValidator.validate());
        assertEquals("Digits only", card.getError().toString());

        EditText required = new EditText(activity);
        // Without optional, an empty field is refused; with optional set, empty passes even though
        // its regex asks for digits.
        assertFalse(validator(required, "{\"error_message\":\"Needed\"}").validate());
        assertTrue(validator(new EditText(activity), "{\"optional\":true,\"regex\":\"\\\\d+\"}").validate());
    }

    @Test
    public void cardNumberFieldOfAServerScreenIsGroupedByFourAndPhoneFieldNeedsText() throws Exception {
        Screen manual = JsonHelperFactory.getParser().parse("{\"ref\": \"manual\", \"type\": \"MANUAL_PAYMENT\","
                + " \"sections\": [{\"fields\": [{\"validation\": {\"type\": \"LUHN\"}}]}]}", Screen.class);
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, CheckoutFragmentFactory.createScreenFragment(manual, new FlowState())).commitNow();
        // The card field is found by position, as the second child of the third child of the
        // fragment's root, so reordering the screen's layout breaks this lookup.
        EditText card = (EditText) ((ViewGroup) ((ViewGroup) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content).getView()).getChildAt(2)).getChildAt(1);
        // Digits are appended one at a time, as typing would add them; seventeen go in and sixteen
        // remain, spaced every four.
        for (char digit : "41111111111111112".toCharArray()) card.append(String.valueOf(digit));
        assertEquals("4111 1111 1111 1111", card.getText().toString()); // a fifth digit in the last group is refused

        EditText phone = new EditText(activity);
        Button send = new Button(activity);
        PhoneSpec spec = JsonHelperFactory.getParser().parse("{\"local_country\":{\"country_code\":\"DE\",\"country_prefix\":\"+49\","
                + "\"national_trunk\":\"0\",\"international_dial_prefix\":\"00\",\"subscriber_number_length_min\":10,\"subscriber_number_length_max\":11}}", PhoneSpec.class);
        phone.addTextChangedListener(new ValidPhoneWatcher(activity, phone, send, spec, "DE"));
        int normal = phone.getCurrentTextColor();
        // Eleven digits, or ten without the trunk 0, fall within the 10 to 11 limits and keep the
        // normal colour. 0170 is too short: it recolours the text but leaves send enabled. Only
        // empty text disables send and sets an error.
        phone.setText("01701234567");
        assertEquals(normal, phone.getCurrentTextColor());
        phone.setText("0170");
        assertTrue(normal != phone.getCurrentTextColor());
        assertTrue(send.isEnabled());
        phone.setText("");
        assertFalse(send.isEnabled());
        assertNotNull(phone.getError());
    }

    @Test
    public void dashboardOfAFlowOpensAsItsActivity() {
        // Core state is set up before showScreen, which starts the dashboard activity from the
        // host; its WebView, the first child of the content view, must have loaded the configured
        // dashboard URL.
        LoginActivity.initCoreState(activity);
        CheckoutFragmentFactory.showScreen(activity, new FlowState(), "dashboard");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView web = (WebView) ((ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(CoreState.Instance().getApiDashboardUrl(), shadowOf(web).getLastLoadedUrl());
    }
}
