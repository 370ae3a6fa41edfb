/*
 * Stand-in for the BBPOS audio-jack card swiper SDK (com.bbpos.swiper), which no registry serves.
 * It is a device stand-in: no reader is ever attached, so it reports "no device" for every
 * request, and only a test's own call to feedDecodeData hands decode data to the listener, as a
 * real reader would after a swipe. Only the members the app calls are here.
 */
package com.bbpos.swiper;

import android.content.Context;

import java.util.HashMap;

public class SwiperController {

    public enum SwiperControllerState { STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING, STATE_DECODING }

    public enum DecodeResult {
        DECODE_SUCCESS, DECODE_SWIPE_FAIL, DECODE_TAP_FAIL, DECODE_CRC_ERROR, DECODE_COMM_ERROR, DECODE_CARD_NOT_SUPPORTED
    }

    public interface SwiperStateChangedListener {
        void onCardSwipeDetected();
        void onDecodeCompleted(HashMap<String, String> decodeData);
        void onDecodeError(DecodeResult decodeResult);
        void onError(String errorMessage);
        void onGetKsnCompleted(String ksn);
        void onInterrupted();
        void onNoDeviceDetected();
        void onTimeout();
        void onWaitingForCardSwipe();
        void onWaitingForDevice();
        void onDevicePlugged();
        void onDeviceUnplugged();
        void onSwiperHere(boolean isHere);
    }

    private final SwiperStateChangedListener listener;
    private boolean deleted;

    private SwiperController(SwiperStateChangedListener listener) {
        this.listener = listener;
    }

    public static SwiperController createInstance(Context context, SwiperStateChangedListener listener) {
        return new SwiperController(listener);
    }

    public SwiperControllerState getSwiperState() {
        if (deleted) throw new IllegalStateException("swiper deleted");
        return SwiperControllerState.STATE_IDLE; // with no reader it never leaves idle
    }

    /** No reader is attached to this machine's audio jack. */
    public void isSwiperHere() {
        listener.onSwiperHere(false);
    }

    public void startSwiper() {
        if (deleted) throw new IllegalStateException("swiper deleted");
        listener.onNoDeviceDetected();
    }

    public void stopSwiper() {
    }

    public void deleteSwiper() {
        deleted = true;
    }

    public void setDetectDeviceChange(boolean detect) {
    }

    public void setFskRequired(boolean required) {
    }

    public void setSwipeTimeout(double seconds) {
    }

    public void setChargeUpTime(double seconds) {
    }

    public void setKsnChargeUpTime(double seconds) {
    }

    /** Packs the encrypted track the way the gateway expects it: format id, track, partial track. */
    public static String packEncTrackData(String formatID, String encTrack, String partialTrack) {
        return formatID + "|" + encTrack + "|" + partialTrack;
    }

    /** A test's stand-in for a card swiped through a reader: the data reaches the listener. */
    public void feedDecodeData(HashMap<String, String> decodeData) {
        listener.onCardSwipeDetected();
        listener.onDecodeCompleted(decodeData);
    }
}
