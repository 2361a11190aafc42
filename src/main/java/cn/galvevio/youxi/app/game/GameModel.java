/*
 * A game record carried between screens as a Parcelable and stored by the played-games table. The
 * twelve string fields and createTime travel through a parcel. writeToParcel and the private
 * parcel constructor must keep the same field order, since a parcel is read by position. progress,
 * progressbartext and msgSent are kept only in memory and are not written, so a copy rebuilt from
 * an Intent has them at their defaults: 0, null and false.
 */
package cn.galvevio.youxi.app.game;

import android.os.Parcel;
import android.os.Parcelable;

public class GameModel implements Parcelable {
    private String aid, bizid, extid, size, name, logo, appidentity, description, downloadUrl, kind, score,
            promoteHelp, progressbartext;
    private long createTime;
    private int progress;
    private boolean msgSent;

    public GameModel() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: aid, bizid, extid, size, name,
     * logo, appidentity, description, downloadUrl, kind, score, promoteHelp, then createTime. A
     * new field must be added at the same position in both methods.
     */
    private GameModel(Parcel in) {
        aid = in.readString();
        bizid = in.readString();
        extid = in.readString();
        size = in.readString();
        name = in.readString();
        logo = in.readString();
        appidentity = in.readString();
        description = in.readString();
        downloadUrl = in.readString();
        kind = in.readString();
        score = in.readString();
        promoteHelp = in.readString();
        createTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Strings go first in this fixed order and createTime goes last; writeString accepts null,
        // so unset fields come back as null.
        for (String s : new String[] {aid, bizid, extid, size, name, logo, appidentity, description, downloadUrl,
                kind, score, promoteHelp}) {
            out.writeString(s);
        }
        out.writeLong(createTime);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Required by Parcelable; the platform looks it up by this exact name to rebuild models from
     * extras.
     */
    public static final Parcelable.Creator<GameModel> CREATOR = new Parcelable.Creator<GameModel>() {
        @Override
        public GameModel createFromParcel(Parcel in) {
            return new GameModel(in);
        }

        @Override
        public GameModel[] newArray(int size) {
            return new GameModel[size];
        }
    };

    public String getAid() { return aid; }
    public void setAid(String aid) { this.aid = aid; }
    public String getBizid() { return bizid; }
    public void setBizid(String bizid) { this.bizid = bizid; }
    public String getExtid() { return extid; }
    public void setExtid(String extid) { this.extid = extid; }
    public String getSize() { return size; }
    public void setSize(String size) { this.size = size; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLogo() { return logo; }
    public void setLogo(String logo) { this.logo = logo; }
    public String getAppidentity() { return appidentity; }
    public void setAppidentity(String appidentity) { this.appidentity = appidentity; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getDownloadUrl() { return downloadUrl; }
    public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }
    public String getKind() { return kind; }
    public void setKind(String kind) { this.kind = kind; }
    public String getScore() { return score; }
    public void setScore(String score) { this.score = score; }
    public String getPromoteHelp() { return promoteHelp; }
    public void setPromoteHelp(String promoteHelp) { this.promoteHelp = promoteHelp; }
    public long getCreateTime() { return createTime; }
    public void setCreateTime(long createTime) { this.createTime = createTime; }
    public void setProgress(int progress) { this.progress = progress; }
    public void setProgressbartext(String progressbartext) { this.progressbartext = progressbartext; }
    public boolean isMsgSent() { return msgSent; }
    public void setMsgSent(boolean msgSent) { this.msgSent = msgSent; }
}
