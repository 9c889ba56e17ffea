/*
 * Names which payment app build is installed: production, UAT, or none.
 */
package com.torvivel.payment;

public enum AppEnv {

    Prod,
    Uat,
    NotInstall

}
