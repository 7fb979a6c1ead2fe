package com.quaveren;

/**
 * Process-wide singleton. The native library loads when the class initializes, before any native
 * method below can be called.
 */
public class SXVideoSDK {
    static {
        System.loadLibrary("SXVideoSDK");
    }
    /**
     * Created eagerly. Both init and instance return this same object, whether or not a license
     * was ever initialized.
     */
    private static SXVideoSDK mInstance = new SXVideoSDK();

    private SXVideoSDK() {

    }

    /**
     * Passes the license path to native code and returns the shared instance. Calling it again
     * re-runs license initialization on the same object.
     */
    public static SXVideoSDK init(String licensePath) {
        _initLicense(licensePath);
        return mInstance;
    }

    public static SXVideoSDK instance() {
        return mInstance;
    }

    /**
     * Each constant carries a fixed integer that checkFeature passes to native code. The gaps
     * between groups are part of the values, so keep each number as it is.
     */
    public enum SXModuleType {
        kInvalid(0),
        kTransition(1),
        kFilter(2),
        kVideoEffect(3),
        kVideoAnimation(4),
        kTrackAnimation(5),
        kTextBubble(6),
        kTextStyle(7),
        kTextAnimation(8),
        kGenericEffect(9),
        kComposite(10),
        kKeyFrame(11),
        kColorAdjustment(25),
        kChromaKey(26),
        kGaussianBlur(27),
        kFaceBeauty(28),
        kMultipleColorKey(29),
        kTrackMatte(30),
        kFastBlur(31),

        kMainTrack(64),
        kMediaTrack(65),
        kStickerTrack(66),
        kTextTrack(67),
        kAudioTrack(68),
        kTemplateTrack(69),

        k3D(200),
        kTimeRemap(201),
        kShapeLayer(202),
        kCustomProvider(203);

        private int type;

        SXModuleType(int type) {
            this.type = type;
        }

        public int getModuleType() {
            return this.type;
        }
    }

    /**
     * Every value is a single bit (1 << n), for example kFilterTemplate is 4 and kModule is 1024.
     */
    public enum SXTemplateType{
        kNormalTemplate(0x01 << 0),
        kDynamicTemplate(0x01 << 1),
        kFilterTemplate(0x01 << 2),
        kCustomTemplate(0x01 << 3),
        kImage(0x01 << 4),
        kVideoClip(0x01 << 5),
        kSourceCut(0x01 << 6),
        kStickerTemplate(0x01 << 7),
        kCameraTemplate(0x01 << 8),
        kPowerText(0x01 << 9),
        kModule(0x01 << 10),
        kFaceBeauty(0x01 << 11),
        kPortraitMatting(0x01 << 12);

        private int type;
        SXTemplateType(int type) {
            this.type = type;
        }
        public int getTemplateType() {
            return this.type;
        }
    }


    public boolean isValid(){
        return _isLicenseValid();
    }

    public String getProduct(){
        return _getProduct();
    }

    public String getBundle(){
        return _getBundle();
    }

    public int getPlatform(){
        return _getPlatform();
    }

    public String getPlatformString(){
        return _getPlatformString();
    }

    public String getVersion(){
        return  _getVersion();
    }

    public int getType(){
        return _getType();
    }

    public String getTypeString(){
        return _getTypeString();
    }

    public String getExpire() {
        return _getExpire();
    }

    /**
     * Both enums are turned into their integer codes for the native check. A null argument throws
     * NullPointerException before native code runs.
     */
    public boolean checkFeature(SXTemplateType templateType, SXModuleType moduleType) {
        return _checkFeature(templateType.getTemplateType(), moduleType.getModuleType());
    }

    private String getProfile(){
        return _getProfile();
    }

    //native函数
    static native void _initLicense(String licensePath);

    native boolean _isLicenseValid();

    native String _getToken(String access_token);

    native String _getUserBundle();

    native String _getProduct();

    native String _getBundle();

    native int _getPlatform();

    native String _getPlatformString();

    native String _getVersion();

    native int _getType();

    native String _getTypeString();

    native String _getExpire();

    native boolean _isLicenseChargeTimes(int times);

    native boolean _checkFeature(int templateFeature, int moduleFeature);

    native String _getProfile();
}
