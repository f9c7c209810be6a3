/*
 * Lets the user pick a current city from a searchable list, with a grid of hot cities as the list
 * header. onCreate starts from the list returned by CityData.getSampleContactList.
 * readCitysFromLocal then replaces it with the cities parsed from the citys_data preference, when
 * that text parses. Each text change starts a SearchListTask that filters contactList in the
 * background, then swaps in filterList and inSearchMode on the UI thread; the click handler reads
 * both to map positions. Choosing a hot city, a list item or the located city stores it through
 * GpsUtils, and the first two also finish the activity.
 */
package com.jalbezo.liuhaizi.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.adapter.CityAdapter;
import com.jalbezo.liuhaizi.adapter.HotCitysAdapter;
import com.jalbezo.liuhaizi.model.CityD;
import com.jalbezo.liuhaizi.model.CityData;
import com.jalbezo.liuhaizi.model.CityItem;
import com.jalbezo.liuhaizi.model.GpsData;
import com.jalbezo.liuhaizi.utils.GpsUtils;
import com.jalbezo.liuhaizi.utils.ShareePrefUtil;
import com.jalbezo.liuhaizi.widget.citylist.ContactItemInterface;
import com.jalbezo.liuhaizi.widget.citylist.ContactListViewImpl;
import com.jalbezo.liuhaizi.widget.citylist.PinYin;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市列表
 *
 */
public class CityListActivity extends BaseActivity implements TextWatcher{
	
    private static final String TAG = "CityListActivity";

    /**
     * Kept so that the nested search task can build adapters with this activity as their context.
     */
    private Context context_ = this;
    private CityAdapter mCityAdapter;
    private TextView mGpsCity;// 当前城市

    private EditText searchBox;
    private String searchString;
    /**
     * Only onPostExecute locks on it, around the swap of filterList, inSearchMode and the adapter.
     */
    private Object searchLock = new Object();

    private ContactListViewImpl listview;
    
    GridView gvHotCities;
    
    private HotCitysAdapter hotCityAdapter;
    

    
    
    /** A complete list of contacts. */
    List<ContactItemInterface> contactList;

    /** A list of contacts that match the search string */
    List<ContactItemInterface> filterList;
    
    View hotcityHeaderView;
    
    View hotcityHeaderViewRoot;

    /** Whether or not the contact list has been filtered to only include
     * results from a query. */
    boolean inSearchMode = false;
    
    View btnBack;
    TextView tvTitle;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_citylist);
        initTopBar();
        filterList = new ArrayList<ContactItemInterface>();

        contactList = CityData.getSampleContactList();
        mCityAdapter = new CityAdapter(this, R.layout.item_city, contactList);
        hotcityHeaderView = LayoutInflater.from(this).inflate(R.layout.header_hot_city, null);
        hotcityHeaderViewRoot=hotcityHeaderView.findViewById(R.id.layout_container);
        gvHotCities = (GridView) hotcityHeaderView.findViewById(R.id.gvHotCities);
        // The hot-city adapter starts with null data; updateData fills it once the stored city
        // data has been read.
        hotCityAdapter = new HotCitysAdapter(this,null);
        gvHotCities.setAdapter(hotCityAdapter);
        gvHotCities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CityD.HotCity city = (CityD.HotCity) hotCityAdapter.getItem(position);
				String cityName = city.name;
				String cityId = city.id;
				GpsUtils.saveCurrentCityAndCode(cityName, cityId);
				finish();
			}
		});
        listview = (ContactListViewImpl) findViewById(R.id.listview);
        listview.setFastScrollEnabled(true);
        // The header must be added before setAdapter; older ListView versions throw otherwise.
        // It is not selectable, so a tap on it reaches no item click.
        listview.addHeaderView(hotcityHeaderView, null, false);
        listview.setAdapter(mCityAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
            	CityItem item=null;
            	if(inSearchMode){
            		// The header takes position 0, so list position 1 is element 0 of whichever
            		// list is shown. inSearchMode decides which list that is, and it matches the
            		// adapter the search task set last.
            		item =(CityItem) filterList.get(position-1);//因为添加了HeaderView
            	}else{
            		item =(CityItem)contactList.get(position-1);
            	}
            	String cityName = item.getNickName();
				String cityId = item.getCode();
				GpsUtils.saveCurrentCityAndCode(cityName, cityId);
				finish();
            }
        });

        mGpsCity = (TextView) findViewById(R.id.tvLocation_tips);
        findViewById(R.id.layout_hot_city);
        String currentRealCity = GpsUtils.getCurrentCity();
        if (currentRealCity != null) {
            mGpsCity.setText(currentRealCity);
            
        }
        mGpsCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the location callback arrives, the located city replaces this text. Its
				// display name and code become the chosen city, while data.gps.city is saved
				// separately as the real city. The activity stays open.
				mGpsCity.setText("正在定位...");
				GpsUtils.locateCity(CityListActivity.this, new GpsUtils.OnGetCityListener() {
					@Override
					public void onGetCity(GpsData data) {
						mGpsCity.setText(data.currentCity);
						GpsUtils.saveCurrentRealCity(data.gps.city);
						GpsUtils.saveCurrentCityAndCode(data.currentCity, data.currentCityCode);
					}
				});
			}
		});

        searchBox = (EditText) findViewById(R.id.input_search_query);
        searchBox.addTextChangedListener(this);

        readCitysFromLocal();
    }
    
    @Override
	protected void initTopBar() {
		super.initTopBar();
		tvTitle=(TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.current_city));
	}

	private void readCitysFromLocal(){
    	// A missing or empty value, or JSON that fails to parse (the error is printed), leaves the
    	// list from CityData and the empty hot-city grid in place.
    	String citysStr = ShareePrefUtil.getPreferenceString("citys_data");
		if(!TextUtils.isEmpty(citysStr)){
			CityD citys = null;
			try{
				citys = JSON.parseObject(citysStr, CityD.class);
			}catch(Exception e){
				e.printStackTrace();
			}
			if(citys!=null){
				updateData(citys);
			}
		}
    }
    
    protected void updateData(CityD data){
    	List<CityD.HotCity> hotCity = data.hotCities;
    	hotCityAdapter.setData(hotCity);
		hotCityAdapter.notifyDataSetChanged();
		
		// A fresh list and adapter replace the old ones, so from here on the search task and the
		// click handler read the stored cities. Each item gets the city's name, the PinYin of that
		// name and the city's id.
		contactList = new ArrayList<ContactItemInterface>();
	    for(CityD.City city:data.cities){
	    	contactList.add(new CityItem(city.name, PinYin.getPinYin(city.name), city.id));
	    }
	    mCityAdapter = new CityAdapter(this, R.layout.item_city, contactList);
	    listview.setAdapter(mCityAdapter);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The text is trimmed and upper-cased, so " bei " becomes "BEI". A blank box gives "",
        // which turns search mode off.
        searchString = searchBox.getText().toString().trim().toUpperCase();
        // A task that is still pending or running is cancelled, so that only the latest keyword's
        // results should reach the list. The new task is started either way.
        if (curSearchTask != null
                && curSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
            try {
                curSearchTask.cancel(true);
            } catch (Exception e) {
                Log.i(TAG, "Fail to cancel running search task");
            }

        }
        curSearchTask = new SearchListTask();
        curSearchTask.execute(searchString);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private SearchListTask curSearchTask = null;

    private class SearchListTask extends AsyncTask<String, Void, String> {
        // Filled off the UI thread; onPostExecute hands them to filterList and inSearchMode, the
        // fields the shown adapter and the click handler read.
        private List<ContactItemInterface> found = new ArrayList<ContactItemInterface>();
        private boolean searching;

        @Override
        protected String doInBackground(String... params) {
            String keyword = params[0];
            // An empty keyword skips the loop, leaving found empty and searching false.
            searching = (keyword.length() > 0);

            if (searching) {
                for (ContactItemInterface item : contactList) {
                    CityItem contact = (CityItem) item;
                    // The full name is upper-cased to match the keyword, while the nickname is
                    // compared as stored. For the keyword BEI, an item whose full name upper-cases
                    // to a string containing BEI is found even if its nickname does not contain
                    // it.
                    boolean isPinyin = (contact.getFullName().toUpperCase()
                            .indexOf(keyword) > -1);
                    boolean isNickname = (contact.getNickName().indexOf(keyword) > -1);
                    if (isPinyin || isNickname)
                        found.add(item);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        	synchronized (searchLock) {
	            filterList = found;
	            inSearchMode = searching;
	            if (inSearchMode) {
	                // A new adapter over the matches is set and the hot-city header content is
	                // hidden. The header view itself stays in the list, so positions are still
	                // offset by one.
	                CityAdapter adapter = new CityAdapter(context_, R.layout.item_city, filterList);
	                adapter.setInSearchMode(true);
	                listview.setInSearchMode(true);
	                hotcityHeaderViewRoot.setVisibility(View.GONE);
	                listview.setAdapter(adapter);
	            } else {
	                // An empty search restores an adapter over the full contactList and shows the
	                // header content again.
	                CityAdapter adapter = new CityAdapter(context_, R.layout.item_city,
	                        contactList);
	                adapter.setInSearchMode(false);
	                listview.setInSearchMode(false);
	                hotcityHeaderViewRoot.setVisibility(View.VISIBLE);
	                listview.setAdapter(adapter);
	            }
        	}

        }
    }
    
}
