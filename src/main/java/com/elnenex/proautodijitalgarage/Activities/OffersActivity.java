/*
 * Shows the loyalty screen: a header card with the user's tier, an animated point counter and a
 * progress bar, plus two fixed lists of banners and offers. onCreate sets up the views and blur
 * and resolves the user's database node, then starts a live listener on that user's job history.
 * Each history change turns the job count into points, writes points and tier back under the user
 * node, and redraws the header. The fields currentAnimatedPoints and currentTierColor keep the
 * last drawn state between callbacks, so each update animates on from the previous one. The
 * listener added in onCreate is removed in onDestroy on the same history path.
 */
package com.elnenex.proautodijitalgarage.Activities;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.elnenex.proautodijitalgarage.R;

import eightbitlab.com.blurview.BlurView;

import java.util.ArrayList;
import java.util.List;

public class OffersActivity extends AppCompatActivity {

    private RecyclerView rvBanners, rvOffers;
    private TextView tvTierName, tvPoints, tvProgressEnd, tvPointsToNext;
    private ProgressBar pbTierProgress;
    private BlurView blurLevelCard;
    private ImageView ivBgGlow;
    
    private DatabaseReference mUserRef;
    private ValueEventListener historyListener;
    /**
     * Value the counter was last animated to; the next update starts from here, so the first
     * update counts up from 0.
     */
    private int currentAnimatedPoints = 0;
    
    private int colorBronze = Color.parseColor("#CD7F32");
    private int colorSilver = Color.parseColor("#E0E0E0");
    private int colorGold = Color.parseColor("#E4C180");
    /**
     * Colour the tier views currently use. It starts at bronze, so a first update that lands in
     * bronze sets the colours directly and runs no colour animation.
     */
    private int currentTierColor = colorBronze;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers);

        initViews();
        setupBlurView();

        String uid = FirebaseAuth.getInstance().getUid();
        // When getUid returns null a fixed id is used instead, so the screen still reads and
        // writes a user node.
        String userId = uid == null ? "test_user_id" : uid;
        mUserRef = FirebaseDatabase.getInstance().getReference("Users").child(userId);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        loadBanners();
        loadOffers();
        // Must stay after mUserRef is built; the tier header stays as laid out until the first
        // history snapshot arrives.
        calculateAndLoadLoyalty();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The history listener is removed so it stops writing points and updating views after the
        // screen is gone.
        mUserRef.child("jobs").child("history").removeEventListener(historyListener);
    }

    private void initViews() {
        ivBgGlow = findViewById(R.id.ivBgGlow);
        blurLevelCard = findViewById(R.id.blurLevelCard);
        tvTierName = findViewById(R.id.tvTierName);
        tvPoints = findViewById(R.id.tvPoints);
        tvProgressEnd = findViewById(R.id.tvProgressEnd);
        tvPointsToNext = findViewById(R.id.tvPointsToNext);
        pbTierProgress = findViewById(R.id.pbTierProgress);
        rvBanners = findViewById(R.id.rvBanners);
        rvOffers = findViewById(R.id.rvOffers);

        rvBanners.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvOffers.setLayoutManager(new LinearLayoutManager(this));
    }

    private void setupBlurView() {
        // The header card is blurred at radius 10, a little more than the offer cards use in
        // OfferAdapter.
        final float radius = 10f;
        final ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        final Drawable windowBackground = getWindow().getDecorView().getBackground();

        // The card samples the whole decor view and clears each frame with the window background
        // before it blurs.
        blurLevelCard.setupWith(rootView)
                .setFrameClearDrawable(windowBackground)
                .setBlurRadius(radius);
    }

    private void calculateAndLoadLoyalty() {
        // The returned listener is kept so that onDestroy can remove this same registration.
        historyListener = mUserRef.child("jobs").child("history").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // With no history node the total stays 0, and that 0 is still written and drawn as
                // bronze.
                int totalPoints = 0;
                if (snapshot.exists()) {
                    // For example, 3 jobs in history give 3 * 250 = 750 points.
                    totalPoints = (int) (snapshot.getChildrenCount() * 250); // 250 points per job in history
                }
                
                // Written on every history change, replacing whatever the points node held, so
                // stored points always follow the job count.
                mUserRef.child("points").setValue(totalPoints);
                updateTierUI(totalPoints);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    private void updateTierUI(int points) {
        String tierName;
        int nextTierGoal;
        int tierStartColor;

        // Tiers are below 1000 bronze, 1000 to 2999 silver and 3000 or more gold. The goal is the
        // upper bound of the current tier, and gold uses 10000 as the bar maximum. For example,
        // 1250 points gives silver with goal 3000.
        if (points < 1000) {
            tierName = "BRONZE MEMBER";
            nextTierGoal = 1000;
            tierStartColor = colorBronze;
        } else if (points < 3000) {
            tierName = "SILVER MEMBER";
            nextTierGoal = 3000;
            tierStartColor = colorSilver;
        } else {
            tierName = "GOLD MEMBER";
            nextTierGoal = 10000; 
            tierStartColor = colorGold;
        }

        // Save the calculated tier string back to Firebase!
        mUserRef.child("loyalty").setValue(tierName);

        tvTierName.setText(tierName);
        tvProgressEnd.setText(String.valueOf(nextTierGoal));
        
        // For 1250 points this is 3000 - 1250 = 1750. It can only go negative for gold above
        // 10000, so it is clamped at 0.
        int remaining = nextTierGoal - points;
        if (remaining < 0) remaining = 0;
        if (tierName.equals("GOLD MEMBER")) {
            tvPointsToNext.setText("You reached the highest tier!");
        } else {
            tvPointsToNext.setText(remaining + " pts to next tier");
        }

        // Animate Points Counter
        ValueAnimator pointAnimator = ValueAnimator.ofInt(currentAnimatedPoints, points);
        // currentAnimatedPoints is set as soon as the animation starts, not when it ends. A quick
        // second update therefore starts from the new target, not from the number on screen.
        pointAnimator.setDuration(1200);
        pointAnimator.setInterpolator(new DecelerateInterpolator());
        pointAnimator.addUpdateListener(animation -> {
            tvPoints.setText(animation.getAnimatedValue() + " Pts");
        });
        pointAnimator.start();
        currentAnimatedPoints = points;

        // Animate ProgressBar
        pbTierProgress.setMax(nextTierGoal);
        // The maximum is set before the animation so that the new points fall in the new tier's
        // range. The animation starts from the bar's current progress.
        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(pbTierProgress, "progress", pbTierProgress.getProgress(), points);
        progressAnimator.setDuration(1200);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();

        // Animate Colors (if tier changed, else just set them)
        if (currentTierColor != tierStartColor) {
            // ArgbEvaluator blends the old and new tier colours over one second, and each frame
            // applies the same colour to the text, the progress tint and the glow.
            ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), currentTierColor, tierStartColor);
            colorAnim.setDuration(1000);
            colorAnim.addUpdateListener(animator -> {
                int color = (int) animator.getAnimatedValue();
                tvTierName.setTextColor(color);
                pbTierProgress.setProgressTintList(ColorStateList.valueOf(color));
                ivBgGlow.setColorFilter(color);
                // The glow alpha of 0.2 is set only on a tier change; the direct branch keeps the
                // alpha the layout gave it.
                ivBgGlow.setAlpha(0.2f);
            });
            colorAnim.start();
            // The target colour is recorded at start, so the next comparison is against the new
            // tier even while the blend is still running.
            currentTierColor = tierStartColor;
        } else {
            // Tier color unchanged: apply it directly
            tvTierName.setTextColor(tierStartColor);
            pbTierProgress.setProgressTintList(ColorStateList.valueOf(tierStartColor));
            ivBgGlow.setColorFilter(tierStartColor);
        }
    }

    /**
     * The banners are fixed in code and do not depend on the user's tier.
     */
    private void loadBanners() {
        List<BannerItem> list = new ArrayList<>();
        list.add(new BannerItem("Nano Ceramic Deal", "30% Off for Gold Members"));
        list.add(new BannerItem("Summer Checkup", "Free AC inspection this month"));
        rvBanners.setAdapter(new BannerAdapter(list));
    }

    private void loadOffers() {
        List<OfferItem> list = new ArrayList<>();
        list.add(new OfferItem("Free Oil Filter", "Unlocks at Silver Tier"));
        list.add(new OfferItem("VIP Lounge Access", "Exclusive for Gold Members"));
        list.add(new OfferItem("10% Discount on Brakes", "Available for all members"));
        
        // The decor view and its background go to the adapter so that each offer card blurs the
        // same root as the header card.
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        Drawable windowBg = getWindow().getDecorView().getBackground();
        
        rvOffers.setAdapter(new OfferAdapter(list, rootView, windowBg));
    }

    static class BannerItem {
        String title, desc;
        public BannerItem(String t, String d) { title = t; desc = d; }
    }

    /**
     * Binds each BannerItem's title and description into an item_offer_banner row.
     */
    class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.VH> {
        List<BannerItem> list;
        public BannerAdapter(List<BannerItem> list) { this.list = list; }
        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int v) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_offer_banner, p, false));
        }
        @Override public void onBindViewHolder(@NonNull VH h, int p) {
            h.tvBannerTitle.setText(list.get(p).title);
            h.tvBannerDesc.setText(list.get(p).desc);
        }
        @Override public int getItemCount() { return list.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView tvBannerTitle, tvBannerDesc;
            public VH(@NonNull View v) {
                super(v);
                tvBannerTitle = v.findViewById(R.id.tvBannerTitle);
                tvBannerDesc = v.findViewById(R.id.tvBannerDesc);
            }
        }
    }

    static class OfferItem {
        String title, req;
        public OfferItem(String t, String r) { title = t; req = r; }
    }

    /**
     * OfferAdapter is an inner class so the claim click can show its toast through
     * OffersActivity.this.
     */
    class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.VH> {
        List<OfferItem> list;
        ViewGroup root;
        Drawable bg;

        public OfferAdapter(List<OfferItem> list, ViewGroup root, Drawable bg) {
            this.list = list;
            this.root = root;
            this.bg = bg;
        }
        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int v) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_offer_card, p, false));
        }
        @Override public void onBindViewHolder(@NonNull VH h, int p) {
            h.tvOfferTitle.setText(list.get(p).title);
            h.tvOfferRequirement.setText(list.get(p).req);

            // The blur is set up on every bind, so a recycled holder is set up again each time it
            // is rebound.
            h.blurOfferCard.setupWith(root)
                    .setFrameClearDrawable(bg)
                    .setBlurRadius(8f);
                    
            // Claiming only shows a toast; nothing is written to the database.
            h.btnClaim.setOnClickListener(v -> Toast.makeText(OffersActivity.this, "Offer Claimed!", Toast.LENGTH_SHORT).show());
        }
        @Override public int getItemCount() { return list.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView tvOfferTitle, tvOfferRequirement, btnClaim;
            BlurView blurOfferCard;
            public VH(@NonNull View v) {
                super(v);
                tvOfferTitle = v.findViewById(R.id.tvOfferTitle);
                tvOfferRequirement = v.findViewById(R.id.tvOfferRequirement);
                btnClaim = v.findViewById(R.id.btnClaim);
                blurOfferCard = v.findViewById(R.id.blurOfferCard);
            }
        }
    }
}
