/*
 * Wraps a user name as a value compared by that name.
 */
package com.obroren.dm.access;

/**
 * The user logged in to the switch.
 */
public class LoginUser
{
  private String name;

  public LoginUser(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public boolean equals(Object obj)
  {
    // String.valueOf turns a null name into "null", so two users with null names are equal.
    return obj instanceof LoginUser && String.valueOf(name).equals(String.valueOf(((LoginUser) obj).name));
  }

  public int hashCode()
  {
    return String.valueOf(name).hashCode();
  }

  public String toString()
  {
    return name;
  }
}
