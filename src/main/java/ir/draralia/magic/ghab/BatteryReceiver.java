package ir.draralia.magic.ghab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Battery broadcasts receiver. MyService only keeps a field of this type and never registers it.
 */
public class BatteryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
