package com.obroren.da;

/**
 * Base of the discrete value types: each value has an int value, an index
 * and a string notation. Values order by their int value.
 */
public abstract class ObrorenEnum implements Comparable
{
  private int intValue;
  private int index;
  private String stringValue;

  protected ObrorenEnum(int intValue, int index, String stringValue)
  {
    this.intValue = intValue;
    this.index = index;
    this.stringValue = stringValue;
  }

  public int getIntValue()
  {
    return intValue;
  }

  public String getStringValue()
  {
    return stringValue;
  }

  public abstract ObrorenEnum[] getSupportedEnums();

  public int compareTo(Object o)
  {
    // Compares int values only; Integer.compare avoids the overflow a subtraction could give. A
    // non-ObrorenEnum argument makes the cast throw.
    return Integer.compare(intValue, ((ObrorenEnum) o).getIntValue());
  }

  public String toString()
  {
    return stringValue;
  }
}
