/*
 * Immutable pairing of a monetary value and its currency that can pass between Android components
 * as a Parcelable. Equality and hashing compare both fields, treating two null fields as equal.
 * writeToParcel writes the fields as serializables and the creator reads them back in the same
 * order.
 */
package ru.yandex.money.android.sdk;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.math.BigDecimal;
import java.util.Currency;

@SuppressLint({"ParcelCreator"})
public final class Amount
  implements Parcelable
{
  // Android reads this static field to rebuild instances from a Parcel; it is assigned in the
  // static block at the end.
  public static final Parcelable.Creator CREATOR;
  
  private final BigDecimal value;
  
  private final Currency currency;
  
  @Keep
  public final BigDecimal getValue()
  {
    return this.value;
  }
  
  @Keep
  public final Currency getCurrency()
  {
    return this.currency;
  }
  
  @Keep
  public Amount(BigDecimal value, Currency currency) {
    this.value = value; this.currency = currency;
  }
  
  @Override
  public final String toString()
  {
    return "Amount(value=" + this.value + ", currency=" + this.currency + ")";
  }
  
  @Override
  public final int hashCode()
  {
    // Value hash times 31 plus currency hash, with 0 for a null field, so equal amounts hash
    // alike.
    return ((value != null ? value.hashCode() : 0) * 31 + (currency != null ? currency.hashCode() : 0));
  }
  
  @Override
  public final boolean equals(Object object)
  {
    if (this != object)
    {
      if (object instanceof Amount)
      {
        Amount other = (Amount)object;
        // BigDecimal.equals also compares scale, so 1.0 and 1.00 in the same currency are not
        // equal.
        boolean sameValue = (this.value == null ? other.value == null : this.value.equals(other.value));
        boolean sameCurrency = (this.currency == null ? other.currency == null : this.currency.equals(other.currency));
        if (sameValue && sameCurrency) {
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
    // Order matters: createFromParcel reads value first, then currency.
    parcel.writeSerializable(this.value);
    parcel.writeSerializable(this.currency);
  }
  
  public static final class AmountCreator
    implements Creator
  {
    @Override
    public final Object createFromParcel(final Parcel in) {
      return new Amount((BigDecimal)in.readSerializable(), (Currency)in.readSerializable());
    }
    
    @Override
    public final Object[] newArray(final int size) {
      return new Amount[size];
    }
  }
  
  static
  {
    CREATOR = new AmountCreator();
  }
}
