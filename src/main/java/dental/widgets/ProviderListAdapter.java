/*
 * Adapts a list of search results to provider_list_item rows that show name, distance, office and
 * a two-line address. A row is inflated only when no convertView is supplied. Its child views are
 * cached in a ViewHolder stored as the view's tag, so recycled rows skip the id lookups. State
 * names are resolved through the ProviderSearchController passed in.
 */
package dental.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dental.ProviderSearchController;
import dental.feeds.find.SearchResult;

import aldalin.mobile.R;

import java.util.List;

public class ProviderListAdapter extends ArrayAdapter {

	private LayoutInflater inflater = null;
	private ProviderSearchController providerSearchController;
	private String distanceMetric;
	
	public ProviderListAdapter(Context context, int textViewResourceId, List objects, ProviderSearchController providerSearchController) {
		super(context, textViewResourceId, objects);
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.providerSearchController = providerSearchController; 
	}

	@Override
	public long getItemId(int position) {

		// The position doubles as the row id, so ids shift whenever items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View vi = convertView;
		ViewHolder holder;	
		
		if (convertView == null) {
			// Inflating with a null parent means the root element's layout_ attributes are not
			// applied.
			vi = inflater.inflate(R.layout.provider_list_item, null);
			holder = new ViewHolder();

			holder.providerName = (TextView)vi.findViewById(R.id.providerName);
			holder.distanceToProvider = (TextView)vi.findViewById(R.id.distanceToProvider);
			holder.officeName = (TextView)vi.findViewById(R.id.officeName);
			holder.addressLineOne = (TextView)vi.findViewById(R.id.addressLineOne);
			holder.addressLineTwo = (TextView)vi.findViewById(R.id.addressLineTwo);

			vi.setTag(holder);
			
		} else {
			// A recycled row reuses the ViewHolder stored as its tag.
			holder = (ViewHolder)convertView.getTag();
		}

		// Each item is cast to SearchResult, so the list must hold only SearchResult objects.
		SearchResult searchResult = (SearchResult)getItem(position);

		holder.providerName.setText(searchResult.name);
		// Same distance text as the detail view: the value plus the localized miles suffix, or
		// empty when absent.
		holder.distanceToProvider.setText(searchResult.distance != null ? searchResult.distance + " " + getContext().getResources().getString(R.string.milesAway) : "");
		holder.officeName.setText(searchResult.officeName);
		holder.addressLineOne.setText(searchResult.address);
		// The second line is the city, a comma, and the state name looked up by its id.
		holder.addressLineTwo.setText(searchResult.searchResultLocation.city + ", " 
				+ providerSearchController.getStateById(searchResult.searchResultLocation.stateId));
		setDistanceOnTextView(searchResult, holder.distanceToProvider);

		return vi;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	private void setDistanceOnTextView(SearchResult searchResult, TextView dist) {
	}
	
	/**
	 * An inner, non-static class, so each holder keeps a reference to its adapter.
	 */
	class ViewHolder {
		TextView providerName;
		TextView distanceToProvider;
		TextView officeName;
		TextView addressLineOne;
		TextView addressLineTwo;
	}
}
