/*
 * Holds query settings: a key prefix, a key count and a prefetch count. They can be carried either
 * through a Parcel or as a JSON object with the keys keyPrefix, keyCount and prefetch. fromJson
 * fills the current instance and returns it, which lets PhotoDataInfo reuse a default instance
 * when it unpacks its parcel. equals and hashCode use all three fields.
 */
package com.huawei.distributed.data.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.distributed.data.kvstore.common.TextUtils;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询数据的请求参数
 */
public class QueryParameters implements Parcelable {
    public static final Parcelable.Creator<QueryParameters> CREATOR = new Parcelable.Creator<QueryParameters>() {
        @Override
        public QueryParameters createFromParcel(Parcel parcel) {
            return new QueryParameters(parcel);
        }

        @Override
        public QueryParameters[] newArray(int size) {
            return new QueryParameters[size];
        }
    };
    private String keyPrefix;
    private Integer keyCount;
    private Integer prefetch;

    /**
     * QueryParameters的构造函数
     * @param keyPrefix Key前缀
     * @param keyCount key累计数量
     * @param prefetch 需要预取的数量
     */
    public QueryParameters(String keyPrefix, Integer keyCount, Integer prefetch) {
        this.keyPrefix = keyPrefix;
        this.keyCount = keyCount;
        this.prefetch = prefetch;
    }
    /**
     * QueryParameters的构造函数
     * @param keyPrefix Key前缀
     * @param keyCount key累计数量
     */
    public QueryParameters(String keyPrefix, Integer keyCount) {
        // Omitting prefetch means 0.
        this(keyPrefix, keyCount, 0);
    }
    /**
     * QueryParameters的构造函数
     */
    public QueryParameters(Parcel parcel) {
       // Reads a string, then two ints, matching writeToParcel's order.
       this(parcel.readString(), parcel.readInt(), parcel.readInt());
    }

    /**
     * QueryParameters的空构造函数
     */
    public QueryParameters() {
        // Results in ("", 0, 0).
        this("", 0);
    }

    @Override
    public boolean equals(Object obj) {
        // 同一个对象
        if (this == obj) {
            return true;
        }

        // Requires the exact class, so subclass instances never compare equal.
        if (obj == null || QueryParameters.class != obj.getClass() || !(obj instanceof  QueryParameters)) {
            return false;
        }
        QueryParameters parameters = (QueryParameters) obj;
        return !(!Objects.equals(this.keyPrefix, parameters.keyPrefix) || !Objects.equals(this.keyCount, parameters.keyCount)
                || !Objects.equals(this.prefetch, parameters.prefetch));
    }

    @Override
    public int hashCode() {
        return Objects.hash(keyPrefix, keyCount, prefetch);
    }

    /**
     * Mutates and returns this rather than creating a new object. getString and getInt throw
     * JSONException when a key is missing or has the wrong type.
     */
    public QueryParameters fromJson(String json) throws JSONException {
        // A null or empty string leaves every field unchanged; for example, a default instance
        // stays ("", 0, 0).
        if(TextUtils.isEmpty(json)) {
            return this;
        }
        JSONObject jsonObject = new JSONObject(json);
        this.keyPrefix = jsonObject.getString("keyPrefix");
        this.keyCount = jsonObject.getInt("keyCount");
        this.prefetch = jsonObject.getInt("prefetch");
        return this;
    }

    /**
     * For ("a", 3, 0) this yields {"keyPrefix":"a","keyCount":3,"prefetch":0}, which fromJson
     * reads back to the same values.
     */
    public String toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("keyPrefix", this.keyPrefix);
        jsonObject.put("keyCount", this.keyCount);
        jsonObject.put("prefetch", this.prefetch);
        return jsonObject.toString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.keyPrefix);
        // The Integer fields are unboxed to ints here.
        out.writeInt(this.keyCount);
        out.writeInt(this.prefetch);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
