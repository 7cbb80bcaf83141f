/*
 * Holds the outcome of an account operation: the account concerned, an optional second account
 * given only by the three-argument constructor, and a ResultCode. That code starts as IDLE, but
 * both constructors overwrite it with their code argument.
 */
package com.belrazo.mepsdk.account;

import com.belrazo.binder.model.entity.Account;

public class AccountResult {
    private Account account;
    private Account otherAccount;
    private ResultCode state = ResultCode.IDLE;
    public AccountResult(Account account, ResultCode code) {
        this.account = account;
        this.state = code;
    }

    public static enum ResultCode {
        IDLE,
        DELETED,
        SWITCHED,
        LOGGEDOUT,
        FAILED
    }
    public AccountResult(Account account, Account otherAccount, ResultCode code) {
        this.account = account;
        this.otherAccount = otherAccount;
        this.state = code;
    }

    public Account getAccount() {
        return account;
    }

    public ResultCode getState() {
        return state;
    }
}
