/*
 * Loads and saves the unlock count and the last card data as two keys of the preferences file that
 * ErrorRecord also uses. load gives a count of 0 when nothing is stored, and the card data travel
 * as hex text. The setters change only memory, so save must follow for the values to persist.
 */
package ma;

import android.content.Context;
import android.content.SharedPreferences;

import util.ByteUtil;

/** What the lock service keeps between sessions: the number of unlocks and the last card data received. */
public class ServiceStore {
    private int authCount;
    private byte[] cardData = new byte[0];

    public static ServiceStore load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("alv2", Context.MODE_PRIVATE);
        ServiceStore store = new ServiceStore();
        store.authCount = preferences.getInt("auth_count", 0);
        store.cardData = ByteUtil.hexToByte(preferences.getString("card_data", ""));
        return store;
    }

    public void save(Context context) {
        // Both values go out in one editor, so they are written together; apply reports no
        // failure.
        context.getSharedPreferences("alv2", Context.MODE_PRIVATE).edit()
                .putInt("auth_count", authCount)
                .putString("card_data", ByteUtil.toHex(cardData))
                .apply();
    }

    public int getAuthCount() {
        return authCount;
    }

    public void setAuthCount(int authCount) {
        this.authCount = authCount;
    }

    public byte[] getCardData() {
        return cardData;
    }

    public void setCardData(byte[] cardData) {
        // Kept as given, without a copy.
        this.cardData = cardData;
    }
}
