// Stand-in for the sign-in/account service: the balances after a reward claim.
package model;

/** Balances after a claim; newUserReward is what stays unclaimed (0 after a claim). */
public class RewardResult {
    private final long money, number, newUserReward;

    public RewardResult(long money, long number, long newUserReward) {
        this.money = money;
        this.number = number;
        this.newUserReward = newUserReward;
    }

    public long getMoney() { return money; }
    public long getNumber() { return number; }
    public long getNewUserReward() { return newUserReward; }
}
