package com.zalmelix.psccforparents;

/**
 * The Account form, asking the server to reset the password instead.
 */
public class ResetPassword extends Account {

    public ResetPassword() {
        sProcess = "reset-password.php";
        sHeading = "Forgot Password";
    }
}
