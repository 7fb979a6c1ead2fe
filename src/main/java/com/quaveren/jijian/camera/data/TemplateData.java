/*
 * Parcelable value holder for one template clip: its source path, a duration string, start and end
 * times, width, height and an optional bitmap, so it can be passed between Android components.
 */
package com.quaveren.jijian.camera.data;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class TemplateData implements Parcelable {
    public Bitmap bitmap;
    public double startTime,endTime;
    public String duration;
    public String srcPath;
    public int width,height;

    public TemplateData(String duration, String path, double startTime, double endTime, int width, int height) {
        this.duration = duration;
        this.srcPath = path;
        this.startTime = startTime;
        this.endTime = endTime;
        this.width = width;
        this.height = height;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other misreads every later field.
     */
    protected TemplateData(Parcel in) {
        duration = in.readString();
        srcPath = in.readString();
        startTime = in.readDouble();
        endTime = in.readDouble();
        // The bitmap goes through writeParcelable, so a null bitmap comes back as null.
        bitmap = in.readParcelable(Bitmap.class.getClassLoader());
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(duration);
        dest.writeString(srcPath);
        dest.writeDouble(startTime);
        dest.writeDouble(endTime);
        dest.writeParcelable(bitmap, flags);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so no content flags are reported.
        return 0;
    }

    public static final Creator<TemplateData> CREATOR = new Creator<TemplateData>() {
        @Override
        public TemplateData createFromParcel(Parcel in) {
            return new TemplateData(in);
        }

        @Override
        public TemplateData[] newArray(int size) {
            return new TemplateData[size];
        }
    };
}
