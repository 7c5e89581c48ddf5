/*
 * Describes one consent screen page by string resource ids for its title, message parts, buttons,
 * switch and notes, plus two flags and optional ConstraintSets for layout. Pages are built through
 * create(id), which returns an inner Builder tied to a new instance. The Builder's setters write
 * straight into that page, and build() hands over the collected message list and returns the same
 * page. Parcelling carries the id, resource ids, message list and flags but not the
 * ConstraintSets, so a page read from a Parcel has both sets null. equals and hashCode cover every
 * field, ConstraintSets included.
 */
package com.lorrafen.consent.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.util.ObjectsCompat;

import java.util.ArrayList;
import java.util.List;

public class ConsentPage implements Parcelable {

    public static final Parcelable.Creator<ConsentPage> CREATOR = new Parcelable.Creator<ConsentPage>() {
        @Override
        public ConsentPage createFromParcel(Parcel source) {
            return new ConsentPage(source);
        }

        @Override
        public ConsentPage[] newArray(int size) {
            return new ConsentPage[size];
        }
    };

    private String mId;
    @StringRes
    private int mTitle;
    /**
     * Resource ids whose texts getMessage joins in list order.
     */
    private List<Integer> mMessage;
    @StringRes
    private int mBtnPositive;
    @StringRes
    private int mBtnNegative;
    @StringRes
    private int mBtnOptions;
    @StringRes
    private int mSwitch;
    @StringRes
    private int mNotes;
    private boolean mSwitchChecked;
    private boolean mVerticalControls;
    /**
     * Not written to a Parcel, so only instances that never went through a Parcel keep it.
     */
    private ConstraintSet mConstraintSet;
    private ConstraintSet mConstraintSetScroll;

    /**
     * Private so that pages are only made through create() or the Parcel constructor.
     */
    private ConsentPage(@NonNull String id) {
        this.mId = id;
        this.mMessage = new ArrayList<>();
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them, or every later value
     * shifts.
     */
    private ConsentPage(Parcel in) {
        // readList adds into an existing list, so the list has to be created before it is read
        // into.
        this.mMessage = new ArrayList<>();

        this.mId = in.readString();
        this.mTitle = in.readInt();
        in.readList(this.mMessage, Integer.class.getClassLoader());
        this.mBtnPositive = in.readInt();
        this.mBtnNegative = in.readInt();
        this.mBtnOptions = in.readInt();
        this.mSwitch = in.readInt();
        this.mNotes = in.readInt();
        // Booleans travel as single bytes, and any nonzero byte reads back as true.
        this.mSwitchChecked = in.readByte() != 0;
        this.mVerticalControls = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor.
        dest.writeString(this.mId);
        dest.writeInt(this.mTitle);
        dest.writeList(this.mMessage);
        dest.writeInt(this.mBtnPositive);
        dest.writeInt(this.mBtnNegative);
        dest.writeInt(this.mBtnOptions);
        dest.writeInt(this.mSwitch);
        dest.writeInt(this.mNotes);
        dest.writeByte((byte) (this.mSwitchChecked ? 1 : 0));
        dest.writeByte((byte) (this.mVerticalControls ? 1 : 0));
    }

    @NonNull
    public static Builder create(@NonNull String id) {
        // The qualified new binds the Builder to this fresh page, so every Builder call changes
        // that page directly.
        return new ConsentPage(id).new Builder();
    }

    @NonNull
    public String getId() {
        return mId;
    }

    @StringRes
    public int getTitle() {
        return mTitle;
    }

    public void setTitle(@StringRes final int title) {
        this.mTitle = title;
    }

    @NonNull
    public CharSequence getMessage(@NonNull Context context) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        for (Integer id : mMessage) {
            ssb.append(context.getText(id));
        }

        return ssb;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up in getMessage.
     */
    public void setMessage(@NonNull final ArrayList<Integer> message) {
        this.mMessage = message;
    }

    @StringRes
    public int getBtnPositive() {
        return mBtnPositive;
    }

    @StringRes
    public int getBtnNegative() {
        return mBtnNegative;
    }

    @StringRes
    public int getBtnOptions() {
        return mBtnOptions;
    }

    @StringRes
    public int getSwitch() {
        return mSwitch;
    }

    public void setSwitch(@StringRes final int aSwitch) {
        this.mSwitch = aSwitch;
    }

    public boolean isSwitchChecked() {
        return mSwitchChecked;
    }

    public void setSwitchChecked(final boolean switchChecked) {
        this.mSwitchChecked = switchChecked;
    }

    public boolean isVerticalControls() {
        return mVerticalControls;
    }

    public void setVerticalControls(final boolean verticalControls) {
        this.mVerticalControls = verticalControls;
    }

    @StringRes
    public int getNotes() {
        return mNotes;
    }

    public void setNotes(int notes) {
        this.mNotes = notes;
    }

    @Nullable
    public ConstraintSet getConstraintSet() {
        return mConstraintSet;
    }

    public void setConstraintSet(@Nullable final ConstraintSet constraintSet) {
        this.mConstraintSet = constraintSet;
    }

    @Nullable
    public ConstraintSet getConstraintSetScroll() {
        return mConstraintSetScroll;
    }

    public void setConstraintSetScroll(@Nullable final ConstraintSet constraintSetScroll) {
        this.mConstraintSetScroll = constraintSetScroll;
    }

    /**
     * The getClass comparison means a subclass instance never equals a plain ConsentPage.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ConsentPage that = (ConsentPage) o;
        return mTitle == that.mTitle &&
                ObjectsCompat.equals(mMessage, that.mMessage) &&
                mBtnPositive == that.mBtnPositive &&
                mBtnNegative == that.mBtnNegative &&
                mBtnOptions == that.mBtnOptions &&
                mSwitch == that.mSwitch &&
                mNotes == that.mNotes &&
                mSwitchChecked == that.mSwitchChecked &&
                mVerticalControls == that.mVerticalControls &&
                ObjectsCompat.equals(mId, that.mId) &&
                ObjectsCompat.equals(mConstraintSet, that.mConstraintSet) &&
                ObjectsCompat.equals(mConstraintSetScroll, that.mConstraintSetScroll);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal pages get equal hashes.
        return ObjectsCompat.hash(mId,
                mTitle,
                mMessage,
                mBtnPositive,
                mBtnNegative,
                mBtnOptions,
                mSwitch,
                mNotes,
                mSwitchChecked,
                mVerticalControls,
                mConstraintSet,
                mConstraintSetScroll);
    }

    /**
     * An inner (non-static) class, so it can only be made through create() and always writes to
     * its own page.
     */
    public class Builder {

        private final ArrayList<Integer> mMessageBuilder = new ArrayList<>();

        public Builder setTitle(@StringRes int resId) {
            ConsentPage.this.mTitle = resId;
            return this;
        }

        /**
         * Parts are joined in the order they are appended.
         */
        public Builder appendMessage(@StringRes int resId) {
            mMessageBuilder.add(resId);
            return this;
        }

        public Builder setBtnPositive(@StringRes int resId) {
            ConsentPage.this.mBtnPositive = resId;
            return this;
        }

        public Builder setBtnNegative(@StringRes int resId) {
            ConsentPage.this.mBtnNegative = resId;
            return this;
        }

        public Builder setBtnOptions(@StringRes int resId) {
            ConsentPage.this.mBtnOptions = resId;
            return this;
        }

        public Builder setSwitch(@StringRes int resId) {
            ConsentPage.this.mSwitch = resId;
            return this;
        }

        public Builder setNotes(@StringRes int resId) {
            ConsentPage.this.mNotes = resId;
            return this;
        }

        public Builder setSwitchChecked(boolean checked) {
            ConsentPage.this.mSwitchChecked = checked;
            return this;
        }

        public Builder setVerticalControls(boolean vertical) {
            ConsentPage.this.mVerticalControls = vertical;
            return this;
        }

        public Builder setConstraintSet(@NonNull ConstraintSet constraintSet) {
            ConsentPage.this.mConstraintSet = constraintSet;
            return this;
        }

        @NonNull
        public ConsentPage build() {
            // The list is handed over by reference, so appendMessage calls after build still
            // change the page. build also replaces any list set earlier with setMessage, and
            // calling it again returns the same page.
            ConsentPage.this.mMessage = mMessageBuilder;
            return ConsentPage.this;
        }
    }
}
