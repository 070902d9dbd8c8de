/*
 * Username, password and token carried together as one login payload.
 */
package io.almezo.models;

public class LoginModel {
    public String username;
    public String password;
    public String token;
}
