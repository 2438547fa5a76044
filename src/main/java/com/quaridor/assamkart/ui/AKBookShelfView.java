/*
 * Shows the books of the current tab either as a grid of three covers per row or as a detailed
 * list, both inside one pull-to-refresh list view. onCreate, and onResume if nothing was built
 * yet, pick the section from the application's tab id, lay its ids into three-column rows, build
 * both adapters and attach the one matching the application's grid flag. The toggle button swaps
 * adapters and flips that flag, and a refresh reattaches the current one. Best and recent sections
 * get their display fields copied in by id from the all-books section. Tapping a cover or a list
 * row opens the detail screen inside the parent tab group.
 */
package com.quaridor.assamkart.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaridor.assamkart.books.AKMainSection;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AKBookShelfView extends Activity {

    private SampleGridAdapter gridAdapter;

    private AKBookShelfListAdapter listAdapter;

    private PullToRefreshListView bookStoreListView;

    private ImageButton viewSelectButton;

    private Typeface face;

    /**
     * Book ids in rows of three, built by arrangeGridItemList2; cells past the last book hold 0,
     * which the grid treats as empty.
     */
    private int[][] gridBookIds;

    /**
     * Books for the current tab, set by initObject and possibly again in onResume; stays null for
     * an unknown tab id.
     */
    private AKMainSection section;

    private Application myApp;

    /**
     * Book count captured when the grid ids were laid out; the grid's row count comes from this,
     * not from the live section.
     */
    private int bookLength;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booklist);
        face = Typeface.createFromAsset(getAssets(), "fonts/GM-Ruthika-Regular.ttf");
        myApp = getApplication();

        bookStoreListView = (PullToRefreshListView) findViewById(R.id.bookStoreListView);
        viewSelectButton = (ImageButton) findViewById(R.id.tileorListviewSelectButton);

        // Must run before the count check below, since it is the only place onCreate sets section.
        initObject();

        // The adapters are created here, or in onResume once an empty best or recent tab has books.
        // Until then both stay null, and the toggle and refresh listeners pass null to setAdapter.
        if (section != null && section.getBookCount() > 0) {
            arrangeGridItemList2();
            initializeAdapters();
            showBookList();
            listAdapter.notifyDataSetChanged();
            gridAdapter.notifyDataSetChanged();
        } else {
            // The parent activity is used as the toast context, as elsewhere in this class.
            Toast.makeText(getParent(), "No books available!!", Toast.LENGTH_LONG).show();
        }

        viewSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, the offline notice is shown and the adapter and flag stay
                // unchanged.
                if (!((AKApplication) getApplication()).isNetworkAvailable()) {
                    ((AKApplication) getApplication()).showOffline(AKBookShelfView.this);
                } else {
                    // The flag lives on the application object, so showBookList reads the same
                    // choice when adapters are first attached.
                    if (!((AKApplication) getApplication()).isGridViewSelected()) {
                        viewSelectButton.setImageResource(R.drawable.tileviewactive);
                        ((AKApplication) getApplication()).setGridViewSelected(true);
                        bookStoreListView.setAdapter(gridAdapter);
                    } else {
                        viewSelectButton.setImageResource(R.drawable.listviewactive);
                        ((AKApplication) getApplication()).setGridViewSelected(false);
                        bookStoreListView.setAdapter(listAdapter);
                    }
                }
            }
        });

        bookStoreListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // No data is reloaded here: the adapter matching the grid flag is reattached,
                // which rebinds its rows, and the refresh indicator is then stopped.
                if (!((AKApplication) myApp).isGridViewSelected()) {
                    bookStoreListView.setAdapter(listAdapter);
                    bookStoreListView.onRefreshComplete();
                } else {
                    bookStoreListView.setAdapter(gridAdapter);
                    bookStoreListView.onRefreshComplete();
                }

            }
        });
    }

    public void initializeAdapters() {
        // Both adapters inflate through the parent activity's context.
        gridAdapter = new SampleGridAdapter(this.getParent());
        listAdapter = new AKBookShelfListAdapter(this.getParent());
    }

    public void showBookList() {
        // Attaches the adapter and sets the button image to match the stored flag; both adapters
        // must already exist.
        if (((AKApplication) myApp).isGridViewSelected()) {
            bookStoreListView.setAdapter(gridAdapter);
            viewSelectButton.setImageResource(R.drawable.tileviewactive);
        } else {
            bookStoreListView.setAdapter(listAdapter);
            viewSelectButton.setImageResource(R.drawable.listviewactive);
        }
    }

    public void goToDetail(int id) {
        // The parent must be a TabGroupActivity, or the cast below throws; the detail screen gets
        // the id as the "bookid" extra and is started as the "bookdetail" child.
        Intent gridDetailIntent = new Intent(this.getParent(), AKBookDetailView.class);
        gridDetailIntent.putExtra("bookid", id);
        ((TabGroupActivity) this.getParent()).startChildActivity("bookdetail", gridDetailIntent);
    }

    public void arrangeGridItemList2() {
        bookLength = section.getBookCount();
        // The row count is rounded up so a partial last row still exists: 7 books give ceil(7 /
        // 3f) = 3 rows.
        gridBookIds = convertTo2DArray2((int) Math.ceil(bookLength / 3f));
    }

    // Lays the section's book ids out in rows of three; unused cells stay 0.
    public int[][] convertTo2DArray2(int rows) {
        int[][] bookIds = new int[rows][3];
        int count = 0;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < 3; j++) {
                // count is the index of the row's first book, advancing by 3 per row. With 7
                // books, row 2 has count 6: index 6 is filled and indexes 7 and 8 fail this test
                // and stay 0.
                if (j + count < section.getBookCount()) {
                    bookIds[i][j] = section.getBook(j + count).getBook_id();
                }
            }
            count = count + 3;
        }
        return bookIds;
    }

    /**
     * Changes the given section in place and returns that same object. A null or empty input, or
     * an empty all-books section, comes back untouched.
     */
    public AKMainSection getMappedSectionObject(AKMainSection section) {
        AKMainSection abSection = ((AKApplication) myApp).getAllBooks();
        if (section != null && section.getBookCount() > 0 && abSection != null
                && abSection.getBookCount() > 0) {
            for (int i = 0; i < section.getBookCount(); i++) {
                // getPosition returns -1 when the id is absent from all books; such a book keeps
                // its own fields.
                int pos = abSection.getPosition(section.getBook(i).getBook_id());
                if (pos != -1) {
                    section.getBook(i).setBook_title_and(abSection.getBook(pos).getBook_title_and());
                    section.getBook(i).setBook_price(abSection.getBook(pos).getBook_price());
                    section.getBook(i).setBook_rating(abSection.getBook(pos).getBook_rating());
                    section.getBook(i).setBook_desc_and(abSection.getBook(pos).getBook_desc_and());
                    section.getBook(i).setAuthor_and(abSection.getBook(pos).getAuthor_and());
                    section.getBook(i).setImg_url(abSection.getBook(pos).getImg_url());
                    section.getBook(i).setCatList(abSection.getBook(pos).getCatList());

                }
            }
            return section;
        }

        return section;
    }

    public String getImagefromID(int bookid) {

        // Linear search by id, first in all books and then in free books; the first match wins.
        // Returns null when neither holds the id, which covers the 0 padding cells unless a book
        // has id 0.
        AKMainSection aks = ((AKApplication) myApp).getAllBooks();
        if (aks != null && aks.getBookCount() > 0) {
            for (int i = 0; i < aks.getBookCount(); i++) {
                if (aks.getBook(i).getBook_id() == bookid) {
                    return aks.getBook(i).getImg_url();
                }

            }
        }

        aks = ((AKApplication) myApp).getfreeBooks();
        if (aks != null && aks.getBookCount() > 0) {
            for (int j = 0; j < aks.getBookCount(); j++) {
                if (aks.getBook(j).getBook_id() == bookid) {
                    return aks.getBook(j).getImg_url();
                }

            }
        }
        return null;

    }

    private void initObject() {
        int tabID = ((AKApplication) myApp).getTabID();
        // Tabs 2 and 3 get their fields filled from all books; tabs 1 and 4 use the application's
        // sections directly. Any other id leaves section null.
        switch (tabID) {
            case 1:
                section = ((AKApplication) myApp).getAllBooks();
                break;
            case 2:
                section = getMappedSectionObject(((AKApplication) myApp).getBestBooks());
                break;
            case 3:
                section = getMappedSectionObject(((AKApplication) myApp).getRecentBooks());
                break;
            case 4:
                section = ((AKApplication) myApp).getfreeBooks();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the parent tab group so it can handle its own child activity stack.
        this.getParent().onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This only reassigns section for tabs 2 and 3 when they are empty. When books have
        // arrived and no adapters exist yet, the grid ids and adapters are built as in onCreate.
        int tabid = ((AKApplication) myApp).getTabID();
        if (tabid == 2 && (section == null || section.getBookCount() <= 0)) {
            section = getMappedSectionObject(((AKApplication) myApp).getBestBooks());
        } else if (tabid == 3 && (section == null || section.getBookCount() <= 0)) {
            section = getMappedSectionObject(((AKApplication) myApp).getRecentBooks());
        }
        // Checking listAdapter keeps the grid ids and adapters from being rebuilt each resume;
        // after onCreate built them, this block is skipped.
        if (listAdapter == null && section != null && section.getBookCount() > 0) {
            arrangeGridItemList2();
            initializeAdapters();
            showBookList();
        }
    }

    /**
     * Each list row of this adapter is one row of three covers from gridBookIds.
     */
    private class SampleGridAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        /**
         * Set on every getView call to the holder of the row being bound, so it is only meaningful
         * during that call.
         */
        private GridViewHolder viewHolder;

        public SampleGridAdapter(Context context) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Same rounding as arrangeGridItemList2, so the row count matches gridBookIds.length
            // as long as bookLength is unchanged.
            return (int) Math.ceil(bookLength / 3f);
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // New rows find their six image views once and keep them in a holder set as the
                // view's tag; recycled rows read the holder back.
                convertView = this.inflater.inflate(R.layout.bookgrid, null);
                viewHolder = new GridViewHolder();
                viewHolder.coverImage1 = (ImageView) convertView.findViewById(R.id.coverImageView1);
                viewHolder.coverImage2 = (ImageView) convertView.findViewById(R.id.coverImageView2);
                viewHolder.coverImage3 = (ImageView) convertView.findViewById(R.id.coverImageView3);
                viewHolder.highlightImginGrid1 = (ImageView) convertView
                        .findViewById(R.id.highlightImageinGrid1);
                viewHolder.highlightImginGrid2 = (ImageView) convertView
                        .findViewById(R.id.highlightImageinGrid2);
                viewHolder.highlightImginGrid3 = (ImageView) convertView
                        .findViewById(R.id.highlightImageinGrid3);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GridViewHolder) convertView.getTag();
            }

            String url1 = getImagefromID(gridBookIds[position][0]);
            String url2 = getImagefromID(gridBookIds[position][1]);
            String url3 = getImagefromID(gridBookIds[position][2]);

            // When offline no image is requested, and the covers keep whatever image and
            // visibility the reused row had.
            if (((AKApplication) myApp).isNetworkAvailable()) {

                // The first cell is never hidden because every row starts with a real book: row i
                // begins at index 3i, which is below the book count.
                if (url1 != null && !url1.equals("")) {
                    ImageLoader.getInstance().displayImage(url1, viewHolder.coverImage1);
                }

                if (url2 != null && !url2.equals("")) {
                    // A recycled row may have had this cell hidden for a padding 0 id, so it is
                    // made visible again before loading.
                    if (!viewHolder.coverImage2.isShown()) {
                        viewHolder.coverImage2.setVisibility(View.VISIBLE);
                    }
                    ImageLoader.getInstance().displayImage(url2, viewHolder.coverImage2);
                } else {
                    // Empty cells are removed from layout rather than left blank.
                    viewHolder.coverImage2.setVisibility(View.GONE);
                }

                if (url3 != null && !url3.equals("")) {
                    if (!viewHolder.coverImage3.isShown()) {
                        viewHolder.coverImage3.setVisibility(View.VISIBLE);
                    }
                    ImageLoader.getInstance().displayImage(url3, viewHolder.coverImage3);
                } else {
                    viewHolder.coverImage3.setVisibility(View.GONE);
                }

            }

            // Each cell shows the ribbon image if its id is lended and a transparent image
            // otherwise, so a recycled row never keeps a stale ribbon.
            if (((AKApplication) myApp).checkIfBookisLended(gridBookIds[position][0])) {
                viewHolder.highlightImginGrid1.setImageResource(R.drawable.ribbon);
            } else {
                viewHolder.highlightImginGrid1.setImageResource(android.R.color.transparent);
            }

            if (((AKApplication) myApp).checkIfBookisLended(gridBookIds[position][1])) {
                viewHolder.highlightImginGrid2.setImageResource(R.drawable.ribbon);
            } else {
                viewHolder.highlightImginGrid2.setImageResource(android.R.color.transparent);
            }

            if (((AKApplication) myApp).checkIfBookisLended(gridBookIds[position][2])) {
                viewHolder.highlightImginGrid3.setImageResource(R.drawable.ribbon);
            } else {
                viewHolder.highlightImginGrid3.setImageResource(android.R.color.transparent);
            }

            // Each row is 28% of the screen height.
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (((AKApplication) getApplication()).getScreenHeight() * 0.28)));

            // Covers are 25% of the screen width with a height of width / 0.765. For a 720 px wide
            // screen: width 180, height 180 / 0.765 = 235.29, truncated to 235.
            int imgWidth = (int) (((AKApplication) getApplication()).getScreenWidth() * 0.25);
            int imgHeight = (int) (imgWidth * 1 / 0.765);

            viewHolder.coverImage3.getLayoutParams().height = imgHeight;
            viewHolder.coverImage2.getLayoutParams().height = imgHeight;
            viewHolder.coverImage1.getLayoutParams().height = imgHeight;

            viewHolder.coverImage3.getLayoutParams().width = imgWidth;
            viewHolder.coverImage2.getLayoutParams().width = imgWidth;
            viewHolder.coverImage1.getLayoutParams().width = imgWidth;

            // The ribbon is 70% of the cover height, with width 0.76 of that. From a 235 px cover:
            // 235 × 0.7 = 164.5 becomes 164, and 164 × 0.76 = 124.64 becomes 124.
            int hHeight = (int) (imgHeight * 0.7);
            int hWidth = (int) (hHeight * 0.76);

            viewHolder.highlightImginGrid3.getLayoutParams().height = hHeight;
            viewHolder.highlightImginGrid2.getLayoutParams().height = hHeight;
            viewHolder.highlightImginGrid1.getLayoutParams().height = hHeight;

            viewHolder.highlightImginGrid3.getLayoutParams().width = hWidth;
            viewHolder.highlightImginGrid2.getLayoutParams().width = hWidth;
            viewHolder.highlightImginGrid1.getLayoutParams().width = hWidth;

            // Listeners are set again on each bind, so a recycled row opens the books of its
            // current position. Clicks on padding cells are ignored through the 0 check.
            viewHolder.coverImage1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!((AKApplication) getApplication()).isNetworkAvailable()) {
                        ((AKApplication) getApplication()).showOffline(AKBookShelfView.this);
                    } else {
                        if (gridBookIds[position][0] != 0) {
                            goToDetail(gridBookIds[position][0]);
                        }

                    }
                }
            });
            viewHolder.coverImage2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!((AKApplication) getApplication()).isNetworkAvailable()) {
                        ((AKApplication) getApplication()).showOffline(AKBookShelfView.this);
                    } else {
                        if (gridBookIds[position][1] != 0) {
                            goToDetail(gridBookIds[position][1]);
                        }
                    }
                }
            });
            viewHolder.coverImage3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!((AKApplication) getApplication()).isNetworkAvailable()) {
                        ((AKApplication) getApplication()).showOffline(AKBookShelfView.this);
                    } else {
                        if (gridBookIds[position][2] != 0) {
                            goToDetail(gridBookIds[position][2]);
                        }
                    }
                }
            });
            return convertView;
        }

    }

    /**
     * One list row per book of section, with title, author, rating, price, cover and lended
     * ribbon.
     */
    private class AKBookShelfListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        private ListViewHolder viewHolder;

        public AKBookShelfListAdapter(Context context) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Reads the live section, unlike the grid, which uses the bookLength captured earlier.
            return section.getBookCount();
        }

        @Override
        public Object getItem(int position) {
            // Returns the book id as a boxed Integer; the casts to Integer below rely on this.
            return section.getBook(position).getBook_id();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.booklistitem, null);
                viewHolder = new ListViewHolder();
                viewHolder.bookCoverImageinList = (ImageView) convertView
                        .findViewById(R.id.bookCoverImageinList);
                viewHolder.bookTitle = (TextView) convertView.findViewById(R.id.listBookTitle);
                viewHolder.authorName = (TextView) convertView.findViewById(R.id.listAuthorName);
                viewHolder.bookPrice = (TextView) convertView.findViewById(R.id.listBookPrice);
                viewHolder.bookRating = (TextView) convertView.findViewById(R.id.listRatingTextView);
                viewHolder.bookRatingBar = (RatingBar) convertView
                        .findViewById(R.id.listConstRatingBar);
                viewHolder.highlightImage = (ImageView) convertView.findViewById(R.id.highlightImage);
                // The custom typeface is applied only when a row is first inflated, since recycled
                // rows already have it.
                viewHolder.bookTitle.setTypeface(face);
                viewHolder.authorName.setTypeface(face);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ListViewHolder) convertView.getTag();
            }

            // Rows and covers use the same proportions as the grid: row height 28% of the screen,
            // cover width 25% of the screen and height width / 0.765.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (((AKApplication) getApplication()).getScreenHeight() * 0.28));

            convertView.setLayoutParams(params);

            ViewGroup.LayoutParams imgParam = viewHolder.bookCoverImageinList.getLayoutParams();

            int imgWidth = (int) (((AKApplication) getApplication()).getScreenWidth() * 0.25);

            imgParam.width = imgWidth;
            // This returns the same params object, so width and height end up on one object.
            imgParam = viewHolder.bookCoverImageinList.getLayoutParams();
            imgParam.height = (int) (imgWidth * 1 / 0.765);

            // The ribbon is 70% of the cover height and 0.76 of that wide; a 235 px cover gives
            // 164 by 124.
            int heightHighlight = (int) (imgParam.height * 0.7);

            imgParam = viewHolder.highlightImage.getLayoutParams();
            imgParam.height = heightHighlight;
            viewHolder.highlightImage.getLayoutParams().width = (int) (heightHighlight * 0.76);

            viewHolder.bookTitle.setText(section.getBook(position).getBook_title_and());
            viewHolder.authorName.setText(section.getBook(position).getAuthor_and());
            // The rating is shown as text out of 5 and on the rating bar; for example, a rating of
            // 4 shows "4/5".
            viewHolder.bookRating.setText(section.getBook(position).getBook_rating() + "/5");
            viewHolder.bookRatingBar.setRating((float) section.getBook(position).getBook_rating());

            // A book listed as free shows "FREE" in place of its stored price.
            if (((AKApplication) myApp).isFreeBook(section.getBook(position).getBook_id())) {
                viewHolder.bookPrice.setText("FREE");
            } else {
                viewHolder.bookPrice.setText("Rs." + section.getBook(position).getBook_price());
            }

            // A placeholder drawable is used when offline or when the book has no image URL, so
            // recycled rows do not keep another book's cover.
            if (((AKApplication) myApp).isNetworkAvailable()
                    && section.getBook(position).getImg_url() != null) {
                ImageLoader.getInstance().displayImage(section.getBook(position).getImg_url(),
                        viewHolder.bookCoverImageinList);
            } else {
                viewHolder.bookCoverImageinList.setImageResource(R.drawable.temp);
            }

            if (((AKApplication) myApp).checkIfBookisLended((Integer) getItem(position))) {
                viewHolder.highlightImage.setImageResource(R.drawable.ribbon);
            } else {
                viewHolder.highlightImage.setImageResource(android.R.color.transparent);
            }

            // The whole row is the click target; it opens the detail view for the row's book id
            // when online.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!((AKApplication) getApplication()).isNetworkAvailable()) {
                        ((AKApplication) getApplication()).showOffline(AKBookShelfView.this);
                    } else {
                        goToDetail((Integer) getItem(position));
                    }
                }

            });
            return convertView;
        }
    }

    /**
     * Views of one grid row: three covers and the ribbon overlay for each, kept as the row view's
     * tag.
     */
    static class GridViewHolder {
        ImageView coverImage1;

        ImageView coverImage2;

        ImageView coverImage3;

        ImageView highlightImginGrid1;

        ImageView highlightImginGrid2;

        ImageView highlightImginGrid3;
    }

    /**
     * Views of one list row, kept as the row view's tag so recycled rows skip the lookups.
     */
    static class ListViewHolder {

        ImageView bookCoverImageinList;

        TextView bookTitle;

        TextView authorName;

        TextView bookPrice;

        TextView bookRating;

        ImageView highlightImage;

        RatingBar bookRatingBar;
    }
}
