/*
 * Holds the outcome of an enumerate authentication action, a success flag plus a list of override
 * actions, and carries both across a Parcel. writeToParcel writes the flag and then the typed
 * list. The private Parcel constructor, reached through CREATOR, reads them back in the same
 * order, so the two methods must change together.
 */
package com.mellarel.security.mobileaccess;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

class ReaderActionEnumeratedResult implements AuthenticationResult {
   public static final Parcelable.Creator<ReaderActionEnumeratedResult> CREATOR;
   private final boolean mIsSuccessful;
   @NonNull
   private final List<AuthenticationAction> mAvailableOverrides;

   ReaderActionEnumeratedResult(boolean isSuccessful, @NonNull List<AuthenticationAction> availableOverrides) {
      this.mIsSuccessful = isSuccessful;
      this.mAvailableOverrides = availableOverrides;
   }

   @NonNull
   public List<AuthenticationAction> getAvailableOverrides() {
      return this.mAvailableOverrides;
   }

   public boolean isSuccessful() {
      return this.mIsSuccessful;
   }

   /**
    * Not stored in the object: each call returns the result of AuthenticationAction.enumerate(),
    * so the parcel never carries the action.
    */
   public AuthenticationAction getAction() {
      return AuthenticationAction.enumerate();
   }

   public void writeToParcel(Parcel out, int flags) {
      out.writeInt(this.mIsSuccessful ? 1 : 0);
      out.writeTypedList(this.mAvailableOverrides);
   }

   public int describeContents() {
      return 0;
   }

   private ReaderActionEnumeratedResult(Parcel in) {
      // Only the exact value 1 reads as true, which matches the 1 or 0 that writeToParcel writes.
      this.mIsSuccessful = in.readInt() == 1;
      List<AuthenticationAction> actions = new ArrayList<>();
      // Fills a fresh list using AuthenticationAction.CREATOR, so the elements must be the ones
      // writeTypedList wrote.
      in.readTypedList(actions, AuthenticationAction.CREATOR);
      this.mAvailableOverrides = actions;
   }

   static {
      CREATOR = new Parcelable.Creator<ReaderActionEnumeratedResult>() {
         public ReaderActionEnumeratedResult createFromParcel(Parcel in) {
            return new ReaderActionEnumeratedResult(in);
         }

         public ReaderActionEnumeratedResult[] newArray(int size) {
            return new ReaderActionEnumeratedResult[size];
         }
      };
   }
}
