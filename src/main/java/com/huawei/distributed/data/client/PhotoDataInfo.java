/*
 * Parcelable description of a gallery data request: a type code, query parameters, a provider
 * method name and its argument string. The query parameters travel as a JSON string produced by
 * QueryParameters.toJson and parsed back with fromJson. The parcel layout is int, JSON string,
 * string, string, in that order.
 */
package com.huawei.distributed.data.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.distributed.data.utils.log.RSLog;

import java.util.Objects;

import org.json.JSONException;

/**
 * 图库数据类
 */
public class PhotoDataInfo implements Parcelable {
    public static final Parcelable.Creator<PhotoDataInfo> CREATOR = new Parcelable.Creator<PhotoDataInfo>() {
        @Override
        public PhotoDataInfo createFromParcel(Parcel parcel) {
            return new PhotoDataInfo(parcel);
        }

        @Override
        public PhotoDataInfo[] newArray(int size) {
            return new PhotoDataInfo[size];
        }
    };
    private Integer dataType;
    private QueryParameters queryParameters;
    private String providerMethod;
    private String providerArgs;

    /**
     * PhotoDataInfo的构造函数
     *
     * @param dataType        数据类型
     * @param queryParameters 请求参数
     * @param providerMethod  图库提供的数据处理的方法
     * @param providerArgs    图库数据处理方法的参数
     */
    public PhotoDataInfo(Integer dataType, QueryParameters queryParameters,
        String providerMethod, String providerArgs) {
        this.dataType = dataType;
        this.queryParameters = queryParameters;
        this.providerMethod = providerMethod;
        this.providerArgs = providerArgs;
    }

    /**
     * PhotoDataInfo的空构造函数
     */
    public PhotoDataInfo() {
        // Defaults are type 0, a QueryParameters of ("", 0, 0) and empty method and argument
        // strings.
        this(0, new QueryParameters(), "", "");
    }

    public PhotoDataInfo(Parcel parcel) {
        // Calling this() first ensures queryParameters is non-null, so fromJson below has an
        // object to fill in.
        this();
        this.dataType = parcel.readInt();
        try {
            // fromJson updates the default object in place. An empty string keeps ("", 0, 0). On a
            // JSONException the error is logged, the remaining strings are still read, and any
            // fields set before the failure are kept.
            this.queryParameters = this.queryParameters.fromJson(parcel.readString());
        } catch (JSONException e) {
            RSLog.e("PhotoDataInfo", "PhotoDataInfo error " + e.getMessage());
        }
        this.providerMethod = parcel.readString();
        this.providerArgs = parcel.readString();
    }

    @Override
    public boolean equals(Object obj) {
        // 同一个对象
        if (this == obj) {
            return true;
        }

        if (obj == null || PhotoDataInfo.class != obj.getClass() || !(obj instanceof PhotoDataInfo)) {
            return false;
        }
        PhotoDataInfo info = (PhotoDataInfo) obj;
        // All four fields must match; queryParameters is compared with QueryParameters.equals.
        return !(!Objects.equals(this.dataType, info.dataType) || !Objects.equals(this.queryParameters, info.queryParameters)
            || !Objects.equals(this.providerMethod, info.providerMethod) || !Objects.equals(this.providerArgs, info.providerArgs));
    }

    @Override
    public int hashCode() {
        // Calls queryParameters.hashCode() directly, so queryParameters must be non-null here.
        return Objects.hash(dataType, queryParameters.hashCode(), providerMethod, providerArgs);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.dataType);
        try {
            // Written as a JSON string, for example {"keyPrefix":"a","keyCount":3,"prefetch":0}.
            // If serialization throws, the error is logged and writing continues with the method
            // and arguments.
            out.writeString(this.queryParameters.toJson());
        } catch (JSONException e) {
            RSLog.e("PhotoDataInfo", "writeToParcel error " + e.getMessage());
        }
        out.writeString(this.providerMethod);
        out.writeString(this.providerArgs);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
