/*
 * Shows a horizontal row of part categories and a horizontal list of spare parts read from the
 * "Parts" node of Firebase Realtime Database, narrowed by the chosen category and a search text. A
 * value listener rebuilds allPartsList on each database change, then applyFilters copies the
 * matching parts into displayPartsList, which PartAdapter reads by reference, and refreshes the
 * adapter. Category taps and every edit of the search box also call applyFilters, so all three
 * paths share selectedCategory and the two lists. The listener is attached in onCreate and
 * detached in onDestroy.
 */
package com.elnenex.proautodijitalgarage.Activities;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.elnenex.proautodijitalgarage.R;

import java.util.ArrayList;
import java.util.List;

public class SparePartsActivity extends AppCompatActivity {

    private RecyclerView rvCategories, rvParts;
    private EditText etSearchParts;

    private CategoryAdapter categoryAdapter;
    private PartAdapter partAdapter;

    // Firebase
    private DatabaseReference mPartsRef;
    /**
     * Kept so onDestroy can remove the exact listener instance that addValueEventListener
     * registered.
     */
    private ValueEventListener partsListener;


    /**
     * Fixed set of categories; each entry's nameEn is the key compared with selectedCategory and
     * with a part's category.
     */
    private List<CategoryModel> categoryList = new ArrayList<>();

    /**
     * Every valid part from the latest snapshot, whatever the filters; it is never bound to an
     * adapter directly.
     */
    private List<PartModel> allPartsList = new ArrayList<>();

    /**
     * The same list object is handed to PartAdapter, so it is cleared and refilled in place;
     * assigning a new list here would leave the adapter showing the old one.
     */
    private List<PartModel> displayPartsList = new ArrayList<>();


    /**
     * Starts as "All", which equals the first category's nameEn, so that chip is highlighted and
     * no category filter applies.
     */
    private String selectedCategory = "All";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spare_parts);


        mPartsRef = FirebaseDatabase.getInstance().getReference("Parts");

        // Views and adapters must exist before the listener is attached and the search watcher is
        // added, because applyFilters reads etSearchParts and calls partAdapter.
        initViews();
        setupCategories();
        setupRecyclerViews();


        fetchPartsFromFirebase();

        etSearchParts.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Each change to the text re-runs the whole filter over allPartsList.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyFilters();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The parts listener is removed so it stops updating the list after the screen is gone.
        mPartsRef.removeEventListener(partsListener);
    }

    private void initViews() {
        rvCategories = findViewById(R.id.rvCategories);
        rvParts = findViewById(R.id.rvParts);
        etSearchParts = findViewById(R.id.etSearchParts);
    }

    /**
     * The English name doubles as the filter key, while the Arabic name is only shown as a second
     * label.
     */
    private void setupCategories() {
        categoryList.clear();

        // "All" is special-cased in applyFilters to match every part, whatever its category.
        categoryList.add(new CategoryModel("All", "الكل", R.drawable.ic_car));
        categoryList.add(new CategoryModel("Brakes", "الفرامل", R.drawable.ic_brakes));
        categoryList.add(new CategoryModel("Filters", "الفلاتر", R.drawable.ic_car_filter));
        categoryList.add(new CategoryModel("Engine", "المحرك", R.drawable.ic_engine));
        categoryList.add(new CategoryModel("Suspension", "نظام التعليق", R.drawable.ic_suspension));
        categoryList.add(new CategoryModel("Electrical", "الكهرباء", R.drawable.ic_electrical));
        categoryList.add(new CategoryModel("Transmission", "ناقل الحركة", R.drawable.ic_transmission));
    }

    /**
     * Both lists scroll horizontally, and each adapter keeps the list it is given, so later
     * changes to those lists show after a notify call.
     */
    private void setupRecyclerViews() {

        rvCategories.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        categoryAdapter = new CategoryAdapter(categoryList);
        rvCategories.setAdapter(categoryAdapter);


        rvParts.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        partAdapter = new PartAdapter(displayPartsList);
        rvParts.setAdapter(partAdapter);
    }


    private void fetchPartsFromFirebase() {


        // The listener fires once with the current contents of "Parts" and again after every
        // change beneath it.
        partsListener = mPartsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // Cleared first so each snapshot replaces the previous parts instead of adding
                // duplicates.
                allPartsList.clear();

                for (DataSnapshot data : snapshot.getChildren()) {

                    String id = data.child("partId").getValue(String.class);
                    String name = data.child("partName").getValue(String.class);
                    String cat = data.child("category").getValue(String.class);

                    String img = data.child("partImg").getValue(String.class);

                    // Going through toString lets an integer or decimal database value both parse;
                    // for example a stored 250 becomes "250" and then 250.0, while a missing child
                    // gives 0.0.
                    double price = data.child("price").getValue() != null ? Double.parseDouble(data.child("price").getValue().toString()) : 0.0;
                    double rating = data.child("rating").getValue() != null ? Double.parseDouble(data.child("rating").getValue().toString()) : 0.0;
                    int reviews = data.child("reviews").getValue() != null ? Integer.parseInt(data.child("reviews").getValue().toString()) : 0;

                    // Name and category are required because applyFilters and the part card call
                    // methods on both; id and image may be null.
                    if (name != null && cat != null) {
                        allPartsList.add(new PartModel(id, name, cat, price, img, rating, reviews));
                    }
                }


                // Re-filtering after each load applies the current search text and category to the
                // fresh data.
                applyFilters();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // On cancellation the lists keep whatever they last held; only a short message is
                // shown.
                Toast.makeText(SparePartsActivity.this, "Failed to load parts: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void applyFilters() {
        displayPartsList.clear();
        // Lower-cased and trimmed, so an empty or all-space query becomes "" and, since
        // contains("") is true, matches every part.
        String searchQuery = etSearchParts.getText().toString().toLowerCase().trim();

        for (PartModel part : allPartsList) {
            // Category check ignores case, so a selected "Brakes" matches a part whose category is
            // "brakes".
            boolean matchesCategory = selectedCategory.equals("All") || part.category.equalsIgnoreCase(selectedCategory);
            // The query may match either the name or the category; for example "fil" matches a
            // part in "Filters" even if its name lacks it.
            boolean matchesSearch = part.name.toLowerCase().contains(searchQuery) || part.category.toLowerCase().contains(searchQuery);

            if (matchesCategory && matchesSearch) {
                displayPartsList.add(part);
            }
        }
        // A full refresh is used because the filtered list can change at any position.
        partAdapter.notifyDataSetChanged();
    }



    /**
     * Static entry for one category chip: display names plus a drawable resource id.
     */
    static class CategoryModel {
        String nameEn, nameAr;
        int iconRes;

        public CategoryModel(String nameEn, String nameAr, int iconRes) {
            this.nameEn = nameEn;
            this.nameAr = nameAr;
            this.iconRes = iconRes;
        }
    }

    /**
     * One part as read from the database; price, rating and reviews hold 0 when the database lacks
     * them.
     */
    static class PartModel {
        String id, name, category, imgUrl;
        double price, rating;
        int reviews;

        public PartModel(String id, String name, String category, double price, String imgUrl, double rating, int reviews) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.price = price;
            this.imgUrl = imgUrl;
            this.rating = rating;
            this.reviews = reviews;
        }
    }



    /**
     * An inner, non-static class so the click handler can change the activity's selectedCategory
     * and call applyFilters.
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.VH> {
        List<CategoryModel> items;

        public CategoryAdapter(List<CategoryModel> items) { this.items = items; }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            CategoryModel item = items.get(position);
            holder.tvCategoryEn.setText(item.nameEn);
            holder.tvCategoryAr.setText(item.nameAr);
            holder.ivCategoryIcon.setImageResource(item.iconRes);

            // Visuals for active category
            if (item.nameEn.equals(selectedCategory)) {
                holder.layCategoryRoot.setBackgroundResource(R.drawable.bg_category_selected);
                holder.tvCategoryEn.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                holder.layCategoryRoot.setBackgroundResource(R.drawable.bg_category_unselected);
                holder.tvCategoryEn.setTextColor(Color.parseColor("#888888"));
            }

            // Re-filter products on click
            holder.itemView.setOnClickListener(v -> {
                // Rebinding every chip moves the highlight, since onBindViewHolder picks the
                // background by comparing nameEn with selectedCategory.
                selectedCategory = item.nameEn;
                notifyDataSetChanged(); // Refresh category highlight
                applyFilters();
            });
        }

        @Override public int getItemCount() { return items.size(); }

        /**
         * Caches the views of one category chip so binding doesn't search the layout each time.
         */
        class VH extends RecyclerView.ViewHolder {
            LinearLayout layCategoryRoot;
            ImageView ivCategoryIcon;
            TextView tvCategoryEn, tvCategoryAr;
            public VH(@NonNull View itemView) {
                super(itemView);
                layCategoryRoot = itemView.findViewById(R.id.layCategoryRoot);
                ivCategoryIcon = itemView.findViewById(R.id.ivCategoryIcon);
                tvCategoryEn = itemView.findViewById(R.id.tvCategoryEn);
                tvCategoryAr = itemView.findViewById(R.id.tvCategoryAr);
            }
        }
    }



    /**
     * Binds each part card; reads the activity's displayPartsList, which applyFilters keeps
     * current.
     */
    class PartAdapter extends RecyclerView.Adapter<PartAdapter.VH> {
        List<PartModel> items;

        public PartAdapter(List<PartModel> items) { this.items = items; }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_part, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            PartModel item = items.get(position);
            holder.tvPartTitle.setText(item.name);
            holder.tvPartSubtitle.setText(item.category);
            // The double is joined to the text as is, so a price of 250 shows as "EGP 250.0".
            holder.tvPrice.setText("EGP " + item.price);


            // Score and count are taken by position inside the rating row, so item_part must keep
            // them as TextViews at index 1 and 2; the guard skips this when the row is absent or
            // has fewer than three children.
            if (holder.layRating != null && holder.layRating.getChildCount() >= 3) {
                TextView tvRateScore = (TextView) holder.layRating.getChildAt(1);
                TextView tvRateCount = (TextView) holder.layRating.getChildAt(2);
                tvRateScore.setText(String.valueOf(item.rating));
                tvRateCount.setText("(" + item.reviews + ")");
            }

            // Load part image with Glide
            if (item.imgUrl != null && !item.imgUrl.isEmpty()) {
                // The placeholder drawable shows while the image loads.
                Glide.with(holder.itemView.getContext())
                        .load(item.imgUrl)
                        .placeholder(R.drawable.audi_model)
                        .into(holder.ivPartImage);
            } else {
                // A recycled card may still show, or be loading, another part's picture.
                Glide.with(holder.itemView.getContext()).clear(holder.ivPartImage);
                holder.ivPartImage.setImageDrawable(null);
            }

            // Button click to Add Cart
            holder.btnAddCart.setOnClickListener(v -> Toast.makeText(SparePartsActivity.this, item.name + " added to cart!", Toast.LENGTH_SHORT).show());
        }

        @Override public int getItemCount() { return items.size(); }

        /**
         * Caches the views of one part card, including the rating row whose children are read by
         * index.
         */
        class VH extends RecyclerView.ViewHolder {
            ImageView ivPartImage;
            TextView tvPartTitle, tvPartSubtitle, tvPrice;
            LinearLayout layRating;
            FrameLayout btnAddCart;
            public VH(@NonNull View itemView) {
                super(itemView);
                ivPartImage = itemView.findViewById(R.id.ivPartImage);
                tvPartTitle = itemView.findViewById(R.id.tvPartTitle);
                tvPartSubtitle = itemView.findViewById(R.id.tvPartSubtitle);
                tvPrice = itemView.findViewById(R.id.tvPrice);
                layRating = itemView.findViewById(R.id.layRating);
                btnAddCart = itemView.findViewById(R.id.btnAddCart);
            }
        }
    }
}
