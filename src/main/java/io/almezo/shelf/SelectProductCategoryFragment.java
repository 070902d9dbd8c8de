/*
 * A drill-down picker over product categories that keeps one list, mList, and replaces it at each
 * level. The top level loads when the view is created while the list is empty. Tapping a row
 * requests that category's subcategories. A non-empty answer replaces the list in place. An empty
 * or missing answer means the tapped category is a leaf: it goes to the listener and the fragment
 * pops itself. Levels overwrite the same list, so no earlier level is kept to return to.
 */
package io.almezo.shelf;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.models.ProductCategory;
import io.almezo.models.ProductCategoryList;
import io.almezo.shelf.category.SelectProductCategoryListener;

/**
 * Product categories, one level at a time: a tap opens the subcategories; a category without
 * subcategories is handed to the listener and the screen goes back.
 */
public class SelectProductCategoryFragment extends BaseFragment {

    /**
     * Optional and set by the caller. When it is null, a leaf pick still closes the screen but is
     * reported to no one.
     */
    private SelectProductCategoryListener mCategoryListener;
    /**
     * Lives on the fragment instance rather than the view, so a recreated view finds the current
     * level still here.
     */
    private ArrayList<ProductCategory> mList = new ArrayList<>();
    private CategoryAdapter mAdapter;

    public static SelectProductCategoryFragment newInstance() {
        SelectProductCategoryFragment fragment = new SelectProductCategoryFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void setCategoryListener(SelectProductCategoryListener listener) {
        mCategoryListener = listener;
    }

    @Override
    public String getTitle() {
        return "选择分类";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_product_category, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.category_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A new adapter over the same mList each time the view is created.
        mAdapter = new CategoryAdapter();
        recyclerView.setAdapter(mAdapter);
        // Loads the top level only when nothing is held yet; if the view is recreated
        // mid-drill-down, the current level is kept rather than reset to the top.
        if (mList.isEmpty()) {
            AlmezoVolleyClient.with(this).getProductCategories(new AlmezoApiHandler<ProductCategoryList>() {
                @Override
                public void onSuccess(int statusCode, ProductCategoryList response) {
                    show(response);
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    showNetworkToast();
                }
            });
        }
        return rootView;
    }

    /**
     * Replaces the contents rather than appending; a null answer or null items leaves the list
     * empty.
     */
    private void show(ProductCategoryList categories) {
        mList.clear();
        if (categories != null && categories.items != null) {
            mList.addAll(categories.items);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Every tap costs a request, because whether a category is a leaf is known only from its
     * subcategory answer.
     */
    private void onCategoryTapped(final ProductCategory category) {
        AlmezoVolleyClient.with(this).getProductSubCategories(category.apiID,
                new AlmezoApiHandler<ProductCategoryList>() {
                    @Override
                    public void onSuccess(int statusCode, ProductCategoryList response) {
                        // Example: tapping a category with three subcategories shows those three
                        // rows; tapping one whose answer has zero items or a null list selects it.
                        if (response != null && response.items != null && response.items.size() > 0) {
                            show(response);
                            return;
                        }
                        if (mCategoryListener != null) {
                            mCategoryListener.onCategorySelected(category);
                        }
                        // Pops back after a leaf pick whether or not a listener is set.
                        getFragmentManager().popBackStack();
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        // On failure the current level stays on screen and nothing is selected.
                        showNetworkToast();
                    }
                });
    }

    private class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_shelf_category, parent, false);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; row views
            // are looked up by id at bind time instead of being cached.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Captured per bind, so the click reports the category now bound to this row, not an
            // earlier one from a reused holder.
            final ProductCategory category = mList.get(position);
            ((TextView) holder.itemView.findViewById(R.id.category_name)).setText(category.name);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCategoryTapped(category);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }
    }
}
