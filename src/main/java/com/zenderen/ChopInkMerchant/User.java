/*
 * A plain data holder for one user record: an id, an email, a password and three int fields. Each
 * constructor fills a different subset of the fields, and any field it skips keeps Java's default
 * of 0 or null.
 */
package com.zenderen.ChopInkMerchant;

public class User {

    int id;
    int login;
    String email;
    String password;
    int passcode;
    int passcode_value;


    /**
     * Every int field starts at 0 and both strings start null until setters run.
     */
    public User(){}


    public User(int id,String email,String password,int login,int passcode,int passcode_value)
    {
        this.id=id;
        this.email=email;
        this.password=password;
        this.login=login;
        this.passcode=passcode;
        this.passcode_value=passcode_value;

    }
    /**
     * The id stays 0 here; call setID to assign it later.
     */
    public User(String email,String password,int login,int passcode,int passcode_value)
    {
        this.email=email;
        this.password=password;
        this.login=login;
        this.passcode=passcode;
        this.passcode_value=passcode_value;

    }


    /**
     * Email and password stay null, and both passcode fields stay 0.
     */
    public User(int id,int login)
    {
        this.id=id;
        this.login=login;

    }
    public User(int id)
    {
        this.id=id;
    }

    public int getID() {return this.id;}
    public String getPassword() {return this.password;}
    public void setPassword(String pwd) { this.password=pwd; }

    /**
     * There is no setter for login, so its value comes only from the constructors that take it.
     */
    public int getLogin() { return this.login; }

    public void setID(int id) {this.id=id; }

    public int getPasscode() { return this.passcode; }
    public void setPasscode(int passcode) { this.passcode=passcode; }

    public int getPasscode_value() { return this.passcode_value; }
    public void setPasscode_value(int passcode_value) { this.passcode_value=passcode_value; }

    public String getEmail(){return this.email; }
    public void setEmail(String name){ this.email=name;}


}
