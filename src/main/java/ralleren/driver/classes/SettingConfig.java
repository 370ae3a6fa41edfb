package ralleren.driver.classes;

import android.content.Context;

import com.portsip.PortSipSdk;

import ralleren.driver.models.UserInfo;

/** Keeps the SIP account and applies the audio settings to the SIP engine. */
public class SettingConfig {

    public static void setUserInfo(Context context, UserInfo userInfo) {
        // Kept in the private "SIPPREF" file. apply() writes in the background and returns at
        // once.
        context.getSharedPreferences("SIPPREF", Context.MODE_PRIVATE).edit()
                .putString("SIP_USERNAME", userInfo.getUserName())
                .putString("SIP_PASSWORD", userInfo.getUserPassword())
                .putString("SIP_SERVER", userInfo.getSipServer())
                .putInt("SIP_PORT", userInfo.getSipPort())
                .putString("SIP_STUN_SERVER", userInfo.getStunServer())
                .apply();
    }

    /** Voice calls only, with the two G.711 codecs every SIP server offers. */
    public static void setAVArguments(Context context, PortSipSdk sdk) {
        // Only these two audio codecs are added here; no video codec is set.
        sdk.addAudioCodec(PortSipSdk.AUDIOCODEC_PCMU);
        sdk.addAudioCodec(PortSipSdk.AUDIOCODEC_PCMA);
    }
}
