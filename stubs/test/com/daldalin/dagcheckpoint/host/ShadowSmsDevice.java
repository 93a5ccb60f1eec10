// Host side (test scope, Robolectric): makes this emulated device able to send SMS. Robolectric's
// SmsManager has no SMS service behind it, so the default manager can't tell its subscription and
// divideMessage throws "Sms is not supported"; here it takes the device's default SMS subscription,
// and the real divideMessage runs. Robolectric's SmsManager shadow records the last message; this one
// also keeps each message sent (number and text) for the console.
package com.daldalin.dagcheckpoint.host;

import android.app.PendingIntent;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

@Implements(SmsManager.class)
public class ShadowSmsDevice extends ShadowSmsManager {
    public static final List<String> SENT = new ArrayList<>();

    @Resetter
    public static void reset() {
        ShadowSmsManager.reset();
        SENT.clear();
    }

    @Implementation
    protected int getSubscriptionId() {
        return SubscriptionManager.getDefaultSmsSubscriptionId();
    }

    @Override
    @Implementation
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
                                            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
        SENT.add(destinationAddress + ": " + String.join("", parts));
    }
}
