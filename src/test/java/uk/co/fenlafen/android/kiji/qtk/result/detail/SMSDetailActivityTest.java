/*
 * Drives the SMS detail screen: it fills the To and message fields from the smsPhoneNumber and
 * smsMessage extras and sends what the user has edited. Robolectric's SmsManager shadow records
 * the send. The test then fires the sent and delivery PendingIntents with RESULT_OK and checks
 * that each produces its status toast.
 */
package uk.co.fenlafen.android.kiji.qtk.result.detail;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import uk.co.fenlafen.android.kiji.qtk.R;

@RunWith(RobolectricTestRunner.class)
public class SMSDetailActivityTest {

    @Test
    public void sendSendsTheEditedNumberAndMessageAndToastsItsStatus() throws Exception {
        Intent intent = new Intent().putExtra("smsPhoneNumber", "01234").putExtra("smsMessage", "Hi");
        SMSDetailActivity activity = Robolectric.buildActivity(SMSDetailActivity.class, intent).setup().get();
        TextView to = activity.findViewById(R.id.toEditText);
        TextView message = activity.findViewById(R.id.messageEditText);
        assertEquals("01234", to.getText().toString());
        assertEquals("Hi", message.getText().toString());

        // Editing both fields shows that the send reads the views at click time, not the original
        // extras.
        to.setText("05678");
        message.setText("Hello");
        // The Send button (android:onClick="sendSMS") follows the two fields.
        ((ViewGroup) to.getParent()).getChildAt(2).performClick();

        // The shadow keeps only the latest send, along with the sent and delivery intents passed
        // to it.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("05678", sent.getDestinationAddress());
        assertEquals("Hello", sent.getText());

        sent.getSentIntent().send(activity, Activity.RESULT_OK, null);
        // Idling the main looper lets the status receiver run and show its toast before the toast
        // is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("SMS sent", ShadowToast.getTextOfLatestToast());
        sent.getDeliveryIntent().send(activity, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
        assertEquals("SMS delivered", ShadowToast.getTextOfLatestToast());
    }
}
