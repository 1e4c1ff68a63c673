/*
 * Parses a profile response whose sections are each optional: user, customer, student list, badge,
 * statistic, follow statistics and badge list. Each section is parsed only when its key is
 * present, by handing that section's JSON to the matching model's fromJson, so an absent section
 * leaves its field null. All parsing runs inside one try block: a JSONException in any section
 * stops parsing there, keeps the sections already set, and still returns the partly filled object.
 */
package mam.reader.ilibrary.model.user;

import java.util.ArrayList;

import mam.reader.ilibrary.model.book.Statistic;
import mam.reader.ilibrary.model.following.FollowStats;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserResponse {
    /**
     * Top-level response keys, capitalised as the server sends them; public and not final, so
     * reassigning one redirects the lookup.
     */
    public static String userKey = "User";
    public static String customerKey = "Customer";
    public static String studentKey = "Student";
    public static String badgeKey = "Badge";
    public static String statisticKey = "Statistic";
    public static String userFollowingKey = "UserFollowing";
    public static String badgesKey = "Badges";

    private User user;
    private Customer customer;
    private ArrayList<LibraryRef> students;
    private Badge badge;
    private Statistic statistic;
    private FollowStats userFollowing;
    private ArrayList<Badge> badges;

    public static UserResponse fromJson(JSONObject jsonObject) {
        UserResponse userResponse = new UserResponse();

        // Sections are parsed in the order below, so a malformed Student array leaves Badge,
        // Statistic, UserFollowing and Badges null even when they are valid.
        try {
            if (jsonObject.has(userKey)) {
                userResponse.setUser(User.fromJson(jsonObject.getJSONObject(userKey)));
            }

            if (jsonObject.has(customerKey)) {
                userResponse.setCustomer(Customer.fromJson(jsonObject.getJSONObject(customerKey)));
            }

            // An empty Student array never calls setStudents, so getStudents returns null both for
            // an absent key and for an empty list.
            if (jsonObject.has(studentKey)) {
                JSONArray jsonArray = jsonObject.getJSONArray(studentKey);
                if (jsonArray.length() > 0) {
                    ArrayList<LibraryRef> students = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each entry is taken from the Student array by position and parsed as one
                        // LibraryRef.
                        students.add(LibraryRef.fromJson(jsonObject.getJSONArray(studentKey)
                                .getJSONObject(i)));
                    }
                    userResponse.setStudents(students);
                }
            }

            if (jsonObject.has(badgeKey)) {
                userResponse.setBadge(Badge.fromJson(jsonObject.getJSONObject(badgeKey)));
            }

            if (jsonObject.has(statisticKey)) {
                userResponse.setStatistic(Statistic.fromJson(jsonObject.getJSONObject(statisticKey)));
            }

            if (jsonObject.has(userFollowingKey)) {
                userResponse.setUserFollowing(FollowStats.fromJson(jsonObject
                        .getJSONObject(userFollowingKey)));
            }

            // Unlike Student, an empty Badges array still sets an empty list, so getBadges returns
            // an empty list rather than null.
            if (jsonObject.has(badgesKey)) {
                JSONArray jsonArray = jsonObject.getJSONArray(badgesKey);
                ArrayList<Badge> badges = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    badges.add(Badge.fromJson(jsonArray.getJSONObject(i)));
                }
                userResponse.setBadges(badges);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returned even after a parse failure, so callers must check each getter for null.
        return userResponse;
    }

	public User getUser() {
		return user;
	}

	public void setStudents(ArrayList<LibraryRef> students) {
		this.students = students;
	}


	public void setStatistic(Statistic statistic) {
		this.statistic = statistic;
	}

	public void setUserFollowing(FollowStats userFollowing) {
		this.userFollowing = userFollowing;
	}

	public void setBadge(Badge badge) {
		this.badge = badge;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public ArrayList<LibraryRef> getStudents() {
		return students;
	}

	public void setBadges(ArrayList<Badge> badges) {
		this.badges = badges;
	}

	public Badge getBadge() {
		return badge;
	}

	public Statistic getStatistic() {
		return statistic;
	}

	public FollowStats getUserFollowing() {
		return userFollowing;
	}

	public ArrayList<Badge> getBadges() {
		return badges;
	}
}
