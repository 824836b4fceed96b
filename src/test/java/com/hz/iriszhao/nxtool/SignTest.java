/*
 * Tests the sign-up and sign-in screens, each opened from the monitor's menu through
 * Screens.openFromMonitor after connecting to one fixed InverterStandIn. submit fills the first
 * fields in order, presses submit, idles and returns the notice text. profiles counts stored
 * UserInformation rows with a given nickName through a BmobQuery.
 */
package com.hz.iriszhao.nxtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import standin.InverterStandIn;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class SignTest {
    private final InverterStandIn inverter = new InverterStandIn("M6: O6V2222233333", "24:84:09:80:16:07", -66, "O6V2222233333");
    private final Screens screens = new Screens();

    private Activity open(int menuItem) {
        // Each call runs Phone.setUp with the same inverter, then connects and opens the menu
        // item's screen on top of the monitor.
        return screens.openFromMonitor(inverter, Phone.setUp(inverter), menuItem);
    }

    /**
     * Fields map in order to user name, password and re-entered password, so at most three may be
     * passed. Sign-in passes two and leaves the third id unused.
     */
    private static String submit(Activity screen, String... fields) {
        int[] ids = {R.id.username_edit_text, R.id.password_edit_text, R.id.reenter_password_edit_text};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) screen.findViewById(ids[i])).setText(fields[i]);
        }
        screen.findViewById(R.id.submit_button).performClick();
        Screens.idle();
        return ((TextView) screen.findViewById(R.id.notice_text_view)).getText().toString();
    }

    /**
     * The one-element array lets the anonymous listener store the count. The method returns
     * whatever done has written by the time findObjects returns, and 0 if it has not run.
     */
    private static int profiles(String nickName) {
        final int[] found = new int[1];
        BmobQuery<UserInformation> query = new BmobQuery<>();
        query.addWhereEqualTo("nickName", nickName);
        query.findObjects(new FindListener<UserInformation>() {
            @Override
            public void done(List<UserInformation> list, BmobException e) {
                found[0] = list.size();
            }
        });
        return found[0];
    }

    @Test
    public void signUpChecksItsFieldsAndTakesEachNameOnce() {
        Activity signUp = open(R.id.sign_up_item);
        assertEquals("Please enter your user name", submit(signUp, "", "pw1", "pw1"));
        assertEquals("Please enter the same password.", submit(signUp, "ann", "pw1", "pw2"));
        submit(signUp, "ann", "pw1", "pw1");
        assertTrue(signUp.isFinishing());
        assertEquals(1, profiles("ann"));

        // A fresh sign-up screen, started on top of the finished one, tries the name already
        // taken. It must show the notice and stay open.
        Activity again = screens.start(new android.content.Intent(signUp, SignUpActivity.class));
        assertEquals("User name exists, please try another one.", submit(again, "ann", "pw3", "pw3"));
        assertFalse(again.isFinishing());
    }

    @Test
    public void signInNeedsAKnownNameAndItsPassword() {
        Activity signUp = open(R.id.sign_up_item);
        submit(signUp, "bob", "secret", "secret");
        // Sign-in is started over the sign-up screen after bob is stored. It stays open on an
        // unknown name or wrong password and finishes on the right pair.
        Activity signIn = screens.start(new android.content.Intent(signUp, SignInActivity.class));
        assertEquals("User name doesn't exist.", submit(signIn, "carol", "secret"));
        assertEquals("Wrong password", submit(signIn, "bob", "guess"));
        assertFalse(signIn.isFinishing());
        submit(signIn, "bob", "secret");
        assertTrue(signIn.isFinishing());
    }
}
