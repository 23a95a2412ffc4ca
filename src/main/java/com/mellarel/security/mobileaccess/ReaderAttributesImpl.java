/*
 * Describes one reader and passes it across a Parcel: its id, name, path loss figures, distance
 * band and capability flags. Values come from three places: a PeripheralHandle, forNfc for readers
 * found over NFC, or a Parcel through CREATOR. The first two go through the private all-field
 * constructor, and the Parcel constructor assigns the fields directly. The getters return the
 * fields, and two of them derive the BLE connect modes from the path loss values. writeToParcel
 * and the Parcel constructor must keep the same field order, in which the auto connect loss comes
 * before the manual one.
 */
package com.mellarel.security.mobileaccess;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Objects;

class ReaderAttributesImpl implements ReaderAttributes {
   @NonNull
   private final String mId;
   private final String mName;
   private final double mMeasuredPathLoss;
   private final double mManualConnectPathLoss;
   private final double mAutoConnectPathLoss;
   @NonNull
   private final ReaderDistance mDistance;
   private final boolean mIsBleActionsEnabled;
   private final boolean mIsTwoFactorModeEnabled;
   private final boolean mIsNfcEnabled;

   public int describeContents() {
      return 0;
   }

   public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.mId);
      dest.writeString(this.mName);
      dest.writeDouble(this.mMeasuredPathLoss);
      dest.writeDouble(this.mAutoConnectPathLoss);
      dest.writeDouble(this.mManualConnectPathLoss);
      // The distance travels as its int value, and the reading side turns it back with
      // ReaderDistance.parse.
      dest.writeInt(this.mDistance.getValue());
      dest.writeInt(this.mIsBleActionsEnabled ? 1 : 0);
      dest.writeInt(this.mIsTwoFactorModeEnabled ? 1 : 0);
      dest.writeInt(this.mIsNfcEnabled ? 1 : 0);
   }

   private ReaderAttributesImpl(Parcel parcel) {
      this.mId = parcel.readString();
      this.mName = parcel.readString();
      this.mMeasuredPathLoss = parcel.readDouble();
      this.mAutoConnectPathLoss = parcel.readDouble();
      this.mManualConnectPathLoss = parcel.readDouble();
      // If parse returns null for the stored int, requireNonNull throws NullPointerException, so
      // an unknown distance stops unparceling instead of leaving mDistance null.
      this.mDistance = Objects.requireNonNull(ReaderDistance.parse(parcel.readInt()));
      // Any non-zero int reads as true; writeToParcel only ever writes 1 or 0.
      this.mIsBleActionsEnabled = parcel.readInt() != 0;
      this.mIsTwoFactorModeEnabled = parcel.readInt() != 0;
      this.mIsNfcEnabled = parcel.readInt() != 0;
   }

   /**
    * The creator is typed to the ReaderAttributes interface, so createFromParcel and newArray
    * return that type rather than the implementation.
    */
   public static final Parcelable.Creator<ReaderAttributes> CREATOR = new Parcelable.Creator<ReaderAttributes>() {
      public ReaderAttributes createFromParcel(Parcel source) {
         return new ReaderAttributesImpl(source);
      }

      public ReaderAttributes[] newArray(int size) {
         return new ReaderAttributes[size];
      }
   };

   ReaderAttributesImpl(@NonNull PeripheralHandle peripheralHandle) {
      // BLE actions count as enabled only when the handle version is at least 1 and the manual
      // connect range is positive, so version 0 with range 5.0 gives false. The measured loss and
      // the distance come from the handle itself. The manual loss is the manual connect range, and
      // the auto loss and both mode flags come from the manufacturer data.
      this(peripheralHandle.getId(), peripheralHandle.getName(), peripheralHandle.getPathLoss(),
         peripheralHandle.calculateDistance(), peripheralHandle.getVersion() >= 1 && peripheralHandle.getManualConnectRange() > 0.0,
         peripheralHandle.getManualConnectRange(), peripheralHandle.getManufacturerData().getAutoConnectPathLoss(),
         peripheralHandle.getManufacturerData().isTwoFactorMode(), peripheralHandle.getManufacturerData().isNfcEnabled());
   }

   public static ReaderAttributesImpl forNfc(@NonNull String id, String name, boolean isTwoFactorModeEnabled) {
      // NFC readers get zero path losses, NEAR distance, BLE actions off and NFC on. As a result,
      // isBleAutoConnectEnabled and isBleManualConnectEnabled both return false for them.
      return new ReaderAttributesImpl(id, name, 0.0, ReaderDistance.NEAR, false, 0.0, 0.0, isTwoFactorModeEnabled, true);
   }

   /**
    * Takes the manual connect loss before the auto connect loss, so callers must keep that
    * argument order.
    */
   private ReaderAttributesImpl(@NonNull String id, String name, double measuredPathLoss, @NonNull ReaderDistance readerDistance,
         boolean isBleActionsEnabled, double bleManualConnectPathLoss, double autoConnectPathLoss,
         boolean isTwoFactorModeEnabled, boolean isNfcEnabled) {
      this.mId = id;
      this.mName = name;
      this.mMeasuredPathLoss = measuredPathLoss;
      this.mManualConnectPathLoss = bleManualConnectPathLoss;
      this.mAutoConnectPathLoss = autoConnectPathLoss;
      this.mDistance = readerDistance;
      this.mIsBleActionsEnabled = isBleActionsEnabled;
      this.mIsTwoFactorModeEnabled = isTwoFactorModeEnabled;
      this.mIsNfcEnabled = isNfcEnabled;
   }

   @NonNull
   public String getName() {
      return this.mName;
   }

   @NonNull
   public String getId() {
      return this.mId;
   }

   public double getMeasuredPathLoss() {
      return this.mMeasuredPathLoss;
   }

   public double getManualConnectPathLoss() {
      return this.mManualConnectPathLoss;
   }

   public double getAutoConnectPathLoss() {
      return this.mAutoConnectPathLoss;
   }

   @NonNull
   public ReaderDistance getReaderDistance() {
      return this.mDistance;
   }

   public boolean isNfcEnabled() {
      return this.mIsNfcEnabled;
   }

   public boolean isBleActionsEnabled() {
      return this.mIsBleActionsEnabled;
   }

   /**
    * Derived from the auto connect path loss, not from mIsBleActionsEnabled. For example, 0.0
    * gives false.
    */
   public boolean isBleAutoConnectEnabled() {
      return this.mAutoConnectPathLoss > 0.0;
   }

   public boolean isBleManualConnectEnabled() {
      // Like auto connect, this is true only for a strictly positive manual connect loss; 0.0 or a
      // negative value gives false.
      return this.mManualConnectPathLoss > 0.0;
   }

   public boolean isSecondFactorRequired() {
      return this.mIsTwoFactorModeEnabled;
   }

   /**
    * True only when the id equals the literal "nfc". A reader built by forNfc with any other id
    * returns false here, and a null id also gives false.
    */
   public boolean isNfcDiscovery() {
      return Objects.equals(this.mId, "nfc");
   }
}
