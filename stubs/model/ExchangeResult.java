// Stand-in for the sign-in/account service: the balances after a withdrawal.
package model;

/** Balances after a withdrawal. */
public class ExchangeResult {
    private final long money, number;

    public ExchangeResult(long money, long number) {
        this.money = money;
        this.number = number;
    }

    public long getMoney() { return money; }
    public long getNumber() { return number; }
}
