// Stand-in for the sign-in/account service: the signed-in user's profile and balances.
package model;

/** A user snapshot: money = coins, number = amount exchanged, newUserReward = unclaimed reward. */
public class UserInfo {
    private final String openId, nickName, avatar;
    private final long money, number, newUserReward;

    public UserInfo(String openId, String nickName, String avatar, long money, long number, long newUserReward) {
        this.openId = openId;
        this.nickName = nickName;
        this.avatar = avatar;
        this.money = money;
        this.number = number;
        this.newUserReward = newUserReward;
    }

    public String getOpenId() { return openId; }
    public String getNickName() { return nickName; }
    public String getAvatar() { return avatar; }
    public long getMoney() { return money; }
    public long getNumber() { return number; }
    public long getNewUserReward() { return newUserReward; }
}
