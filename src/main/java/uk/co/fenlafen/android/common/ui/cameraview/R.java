package uk.co.fenlafen.android.common.ui.cameraview;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
        public static final int ascamera_camera_type=0x7f010001;
        public static final int ascamera_show_fps=0x7f010000;
        public static final int asqrcamera_serial_number=0x7f010002;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f02002e;
    }
    public static final class id {
        public static final int any=0x7f0c0000;
        public static final int back=0x7f0c0001;
        public static final int front=0x7f0c0002;
    }
    public static final class string {
        public static final int app_name=0x7f06002b;
    }
    public static final class styleable {
        public static final int[] ASCameraView = { 0x7f010000, 0x7f010001 };
        public static final int ASCameraView_ascamera_camera_type = 1;
        public static final int ASCameraView_ascamera_show_fps = 0;
        public static final int[] ASQRCameraView = { 0x7f010002 };
        public static final int ASQRCameraView_asqrcamera_serial_number = 0;
    }
}
