/*
 * Holds one sponsor entry, parsed from a JSON object and passed between Android components as a
 * Parcelable. fromJson reads each field through JsonUtils by its key, turning the integer status
 * into a boolean. writeToParcel and CREATOR move the same thirteen fields in the same order.
 * BookItem uses the placement value to decide where a sponsor is shown.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.ParcelUtils;
import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

public class Sponsor implements Parcelable {

    /**
     * Placement values BookItem.fromJson matches to sort sponsors into its in-reader and popup
     * lists; any other placement is dropped there.
     */
    public static String popupPurchasePlacement = "popup_purchase";
    public static String inReaderPlacement ="in_reader";

    /**
     * JSON member names read by fromJson.
     */
    public static String idKey = "id";
    public static String typeKey = "type";
    public static String keyKey = "key";
    public static String nameKey = "name";
    public static String placementKey = "placement";
    public static String bannerKey = "banner";
    public static String urlKey = "url";
    public static String startKey = "start";
    public static String endKey = "end";
    public static String sortKey = "sort";
    public static String statusKey = "status";
    public static String createdKey = "created";
    public static String modifiedKey = "modified";

    int id;
    String type;
    int key;
    String name;
    String placement;
    String banner;
    String url;
    String start;
    String end;
    int sort;
    /**
     * Filled through setActive; true only when the JSON or parcel value is exactly 1.
     */
    boolean status;
    String created;
    String modified;

    /**
     * Each setter call is independent, so the order of these reads does not matter, unlike the
     * parcel order below.
     */
    public static Sponsor fromJson(JSONObject jo){
        Sponsor s = new Sponsor();
        s.setBanner( JsonUtils.getString(jo,Sponsor.bannerKey) );
        s.setCreated( JsonUtils.getString(jo,Sponsor.createdKey) );
        s.setEnd( JsonUtils.getString(jo,Sponsor.endKey) );
        s.setId( JsonUtils.getInt(jo, Sponsor.idKey) );
        s.setKey( JsonUtils.getInt(jo,Sponsor.keyKey) );
        s.setModified( JsonUtils.getString(jo,Sponsor.modifiedKey) );
        s.setName( JsonUtils.getString(jo,Sponsor.nameKey) );
        s.setPlacement( JsonUtils.getString(jo,Sponsor.placementKey) );
        s.setSort( JsonUtils.getInt(jo,Sponsor.sortKey) );
        s.setStart( JsonUtils.getString(jo,Sponsor.startKey) );
        // A status of 1 gives true; 0, 2 or any other number gives false.
        s.setActive( JsonUtils.getInt(jo,Sponsor.statusKey) == 1 );
        s.setType( JsonUtils.getString(jo,Sponsor.typeKey) );
        s.setUrl( JsonUtils.getString(jo,Sponsor.urlKey) );
        return s;
    }
    
    public String getPlacement(){
        return placement;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setActive(boolean b) {
        this.status = b;
    }
    
    public String getBanner(){
        return this.banner;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel exactly: id, type, key, name, placement,
        // banner, url, start, end, sort, status, created, modified. Strings go through
        // ParcelUtils.writeString and are read back with ParcelUtils.readString, so the two
        // helpers must stay paired.
        dest.writeInt(id);
        ParcelUtils.writeString(dest,type);
        dest.writeInt(key);
        ParcelUtils.writeString(dest,name);
        ParcelUtils.writeString(dest,placement);
        ParcelUtils.writeString(dest,banner);
        ParcelUtils.writeString(dest,url);
        ParcelUtils.writeString(dest,start);
        ParcelUtils.writeString(dest,end);
        dest.writeInt(sort);
        // The boolean travels as the int 1 or 0 and is read back by comparing with 1.
        dest.writeInt(status ? 1 : 0);
        ParcelUtils.writeString(dest,created);
        ParcelUtils.writeString(dest,modified);

    }

    public static Parcelable.Creator<Sponsor> CREATOR = new Parcelable.Creator<Sponsor>() {
        @Override
        public Sponsor createFromParcel(Parcel source) {
            // Reads the fields in exactly the order writeToParcel wrote them; reordering either
            // side shifts every later value into the wrong field.
            Sponsor s = new Sponsor();
            s.setId(source.readInt());
            s.setType(ParcelUtils.readString(source));
            s.setKey(source.readInt());
            s.setName(ParcelUtils.readString(source));
            s.setPlacement(ParcelUtils.readString(source));
            s.setBanner(ParcelUtils.readString(source));
            s.setUrl(ParcelUtils.readString(source));
            s.setStart(ParcelUtils.readString(source));
            s.setEnd(ParcelUtils.readString(source));
            s.setSort(source.readInt());
            s.setActive(source.readInt() == 1);
            s.setCreated(ParcelUtils.readString(source));
            s.setModified(ParcelUtils.readString(source));
            return s;
        }

        @Override
        public Sponsor[] newArray(int size) {
            return new Sponsor[size];
        }
    };
}
