/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

public final class LoginUtilityHolderF
{
}
