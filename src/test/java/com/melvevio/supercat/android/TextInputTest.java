/*
 * Opens the Android text overlay for a name field and, straight after, for a password field. It
 * then types into the overlay's field and presses Done. Every recorded listener call must belong
 * to the password field, and the overlay must end closed.
 */
package com.melvevio.supercat.android;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.TextInput;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class TextInputTest {

    private final List<String> said = new ArrayList<>();

    /**
     * Each listener tags its calls with the field's name, so said shows which field got onText,
     * onDone or onClose.
     */
    private TextInput.Listener field(final String name) {
        return new TextInput.Listener() {
            public void onDone(String text) { said.add(name + " done " + text); }
            public void onClose() { said.add(name + " closed"); }
            public void onText(String text) { said.add(name + " text " + text); }
        };
    }

    @Test
    public void opensTypesAndReportsDoneWithoutThePreviousFieldsText() {
        AndroidLauncher app = Launch.start().get();
        SuperCat.textInput.open("bob", 20, TextInput.PLAIN, TextInput.ACTION_NEXT, field("name"));
        // Switching to a password field must not hand it the name.
        SuperCat.textInput.open("", 20, TextInput.PASSWORD, TextInput.ACTION_DONE, field("password"));
        // The overlay's field: the one shown text view, empty now.
        EditText edit = (EditText) Launch.view(app.getWindow().getDecorView(), "");
        // Appending raises a text change, which must reach onText before Done is pressed.
        edit.append("s3cret");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Launch.render();
        // Neither the name field nor onClose may appear: only the password field's text and done
        // calls, in that order.
        assertEquals(Arrays.asList("password text s3cret", "password done s3cret"), said);
        assertFalse(SuperCat.textInput.isOpen());
    }
}
