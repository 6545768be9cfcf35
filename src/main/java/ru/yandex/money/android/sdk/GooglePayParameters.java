/*
 * Holds the set of card networks allowed for Google Pay and carries it between components as a
 * Parcelable. The no-argument constructor allows five networks in a fixed order, and equality and
 * hashing follow the set. Parceling writes the set size and then each network's enum name; the
 * creator reads that count and rebuilds a LinkedHashSet in the same order.
 */
package ru.yandex.money.android.sdk;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

@SuppressLint({"ParcelCreator"})
public final class GooglePayParameters
  implements Parcelable
{
  public static final Parcelable.Creator CREATOR;
  
  @Keep
  public final Set<GooglePayCardNetwork> allowedCardNetworks;
  
  @Keep
  public GooglePayParameters(Set<? extends GooglePayCardNetwork> allowedCardNetworks)
  {
    // Stores the caller's set itself, so later changes to that set show through here.
    this.allowedCardNetworks = (Set<GooglePayCardNetwork>) allowedCardNetworks;
  }
  
  @Keep
  public GooglePayParameters()
  {
    // LinkedHashSet keeps insertion order, so iteration and parceling go AMEX, DISCOVER, JCB,
    // VISA, MASTERCARD.
    this(new LinkedHashSet<>(Arrays.asList(new GooglePayCardNetwork[] { GooglePayCardNetwork.AMEX, GooglePayCardNetwork.DISCOVER, GooglePayCardNetwork.JCB, GooglePayCardNetwork.VISA, GooglePayCardNetwork.MASTERCARD })));
  }
  
  @Override
  public final String toString()
  {
    return "GooglePayParameters(allowedCardNetworks=" + this.allowedCardNetworks + ")";
  }
  
  @Override
  public final int hashCode()
  {
    return (allowedCardNetworks != null ? allowedCardNetworks.hashCode() : 0);
  }
  
  @Override
  public final boolean equals(Object object)
  {
    if (this != object)
    {
      if (object instanceof GooglePayParameters)
      {
        GooglePayParameters other = (GooglePayParameters)object;
        // Set equality ignores order, so the same networks added in a different order still
        // compare equal.
        if (this.allowedCardNetworks == null ? other.allowedCardNetworks == null : this.allowedCardNetworks.equals(other.allowedCardNetworks)) {
          return true;
        }
      }
      return false;
    }
    return true;
  }
  
  @Override
  public final int describeContents()
  {
    return 0;
  }
  
  @Override
  public final void writeToParcel(Parcel parcel, int flags)
  {
    // Size goes first so the reader knows how many names follow.
    parcel.writeInt(allowedCardNetworks.size());
    for (GooglePayCardNetwork network : allowedCardNetworks) {
      parcel.writeString(network.name());
    }
  }
  
  public static final class GooglePayParametersCreator
    implements Creator
  {
    @Override
    public final Object createFromParcel(final Parcel in) {
      int count= in.readInt();
      
      LinkedHashSet<GooglePayCardNetwork> networks= new LinkedHashSet<>(count);
      // Counts down from the written size, reading one name per step; a size of 0 reads nothing.
      // Enum.valueOf throws if a name matches no constant.
      while (count != 0) {
        networks.add(Enum.valueOf(GooglePayCardNetwork.class, in.readString()));
        count--;
      }
      return new GooglePayParameters(networks);
    }
    
    @Override
    public final Object[] newArray(final int size) {
      return new GooglePayParameters[size];
    }
  }
  
  static
  {
    CREATOR = new GooglePayParametersCreator();
  }
}
