/*
 * Shows a badge screen: the user's avatar, a "you are" label with the current badge title, and a
 * list of achievements toward another badge. Everything comes from the intent extras "avatar",
 * "badge" and "badges". The current badge is matched by name, ignoring case, against entries 0 and
 * 2 of the badges list. That match decides which achievements are listed and which badge markers
 * are hidden. AchievementAdapter renders each achievement with an achieved or not-achieved icon.
 */
package mam.reader.ilibrary.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.user.Achievement;
import mam.reader.ilibrary.model.user.Badge;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class BadgeDetailAct extends AppCompatActivity {

    AksaramayaApp app;
    MocoButton userBadgeButton;
    View bookwormBadge, socializerBadge, bookwormLine, socializerLine;

    public void back(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.badge_detail);
        app = (AksaramayaApp) getApplication();

        String avatarUrl = getIntent().getStringExtra("avatar");
        ImageView avatarImage = (ImageView) findViewById(R.id.badge_detail_ivAvatar);

        // The avatar is loaded only for a non-empty URL; otherwise the layout's own image stays.
        if (avatarUrl!=null && avatarUrl.length()>0) {
            app.getImageLoader().displayImage(avatarUrl, avatarImage,
                    app.getDefaultOptions(AksaramayaApp.avatarType), app.getImageDownloader());
        }

        userBadgeButton = (MocoButton) findViewById(R.id.badge_detail_btnUserBadge);
        bookwormBadge = findViewById(R.id.badge_detail_badgeBookworm);
        bookwormLine = findViewById(R.id.badge_detail_badgeBookwormLine);
        socializerBadge = findViewById(R.id.badge_detail_badgeSocializer);
        socializerLine = findViewById(R.id.badge_detail_badgeSocializerLine);
        Bundle args = getIntent().getExtras();
        // Reads the required "badge" extra; missing extras cause a NullPointerException here or on
        // the next line.
        Badge badge = args.getParcelable("badge");
        userBadgeButton.setText(getResources().getString(R.string.you_are)+" "+badge.getTitle());
        ArrayList<Badge> badges = getIntent().getParcelableArrayListExtra("badges");
        ListView achievementListView = (ListView) findViewById(R.id.badge_detail_lvAchievements);
        AchievementAdapter achievementAdapter = new AchievementAdapter(this, R.layout.achievement_adapter);
        achievementListView.setAdapter(achievementAdapter);

        // The badges list needs at least three entries. If the badge matches badges[0], the list
        // shows badges[1]'s achievements. If it matches badges[2], every marker and the list are
        // hidden. Any other badge hides the bookworm marker and lists badges[2]'s achievements.
        if (!badge.getName().equalsIgnoreCase(badges.get(2).getName())) {
            if (badge.getName().equalsIgnoreCase(badges.get(0).getName())) {
                achievementAdapter.addAll(badges.get(1).getAchievements());
            } else {
                bookwormBadge.setVisibility(View.GONE);
                bookwormLine.setVisibility(View.GONE);
                achievementAdapter.addAll(badges.get(2).getAchievements());
            }
        } else {
            bookwormBadge.setVisibility(View.GONE);
            socializerBadge.setVisibility(View.GONE);
            bookwormLine.setVisibility(View.GONE);
            socializerLine.setVisibility(View.GONE);
            achievementListView.setVisibility(View.GONE);
        }
    }

    /**
     * Array adapter for achievements; rows reuse views through the holder kept in each view's tag.
     */
    class AchievementAdapter extends ArrayAdapter<Achievement>{

        AchievementViewHolder viewHolder;

        public AchievementAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new view is inflated only when none is recycled, and its holder is stored as the
            // tag once.
            if (view==null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.achievement_adapter,null);

                viewHolder = new AchievementViewHolder();
                viewHolder.indicator = (ImageView) view.findViewById(R.id.achievement_ivIndicator);
                viewHolder.achievementText = (MocoTextView) view.findViewById(R.id.achievement_tvAchievement);
                view.setTag(viewHolder);
            }

            // Reread from the tag on every call, since the shared field may still hold another
            // row's holder.
            viewHolder = (AchievementViewHolder) view.getTag();
            Achievement achievement = getItem(position);

            int res;
            // Achieved items show the check drawable; the rest show the empty circle.
            res = achievement.isAchieved() ? R.drawable.chekstats : R.drawable.ic_circle_badges;

            viewHolder.indicator.setImageResource(res);
            viewHolder.achievementText.setText(achievement.getDescription());

            return view;
        }
    }

    /**
     * Holds the two child views of one row so they are looked up only once per inflated view.
     */
    class AchievementViewHolder {
        ImageView indicator;
        MocoTextView achievementText;
    }
}
