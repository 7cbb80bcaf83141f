/*
 * A BaseAdapter subclass holds a list of items. Mutators take lock, then write to itemBuffer when
 * a subclass has set it, or to items otherwise, then call notifyDataSetChanged while
 * notifyOnChange is true. getView and getDropDownView both go through getOrInflateView, which asks
 * the subclass for a view only when none is recycled and always binds it.
 */
package com.belrazo.mepsdk.alerts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list adapter backed by a list of objects, similar to ArrayAdapter.
 * Subclasses create and bind the item views.
 */
public abstract class ObjectListAdapter<T> extends BaseAdapter
{
	/**
	 * Only the mutators synchronize on this object; getCount and getItem read items without it.
	 */
	final protected Object				lock = new Object();
	protected LayoutInflater 			inflater;
	private int 						itemLayoutRes;
	/**
	 * The item and drop-down layouts are both set from the same value, which the constructor
	 * passes as 0.
	 */
	private int 						dropDownLayoutRes;
	private Context						context;
	protected ArrayList<T> 			itemBuffer;
	/**
	 * getCount and getItem read only this list, so additions routed into itemBuffer don't change
	 * the reported count.
	 */
	protected List<T> 					items;
	/**
	 * Passing false through setNotifyOnChange suppresses notifications from mutators only until
	 * the next notifyDataSetChanged call, which sets it back to true.
	 */
	private boolean						notifyOnChange = true;
	
	public ObjectListAdapter(Context context)
	{
	    init(context, 0, new ArrayList<>());
	}
	
	private View getOrInflateView(int position, View convertView, 
			                      ViewGroup parent, int itemLayoutRes) {

		// A non-null convertView is a recycled row, so newView runs once per created view while
		// bindView runs for every position shown.
		if (convertView == null) {
			convertView = newView(context, position, parent, itemLayoutRes);
		}
		bindView(convertView, context, position);
		return (convertView);
	}
		
	private void init(Context context, int layoutRes, List<T> objects)
	{
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dropDownLayoutRes = layoutRes;
		itemLayoutRes = layoutRes; 
		items = objects;
	}

	public void clear() {
		synchronized (lock) {
			if (itemBuffer != null) {
				itemBuffer.clear();
			} else {
				items.clear();
			}
		}
		if (notifyOnChange) notifyDataSetChanged();
	}
	
	public void add(T object) {
		synchronized (lock) {
			if (itemBuffer != null) {
				itemBuffer.add(object);
			} else {
				items.add(object);
			}
		}
		if (notifyOnChange) notifyDataSetChanged();
	}
	
	public void addAll(Collection<? extends T> collection) {
		synchronized (lock) {
			if (itemBuffer != null) {
				itemBuffer.addAll(collection);
			} else {
				items.addAll(collection);
			}
		}
		if (notifyOnChange) notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return (getOrInflateView(position, convertView, parent, dropDownLayoutRes));
	}
	
	@Override
	public T getItem(int position) {
		// A position past the end returns null, but a negative position still throws from
		// List.get.
		if (position >= items.size()) return null;
		return (items.get(position));
	}
	
	@Override
	public long getItemId(int position) {
		// The id is the position, so an item's id changes after sort or remove.
		return (position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return (getOrInflateView(position, convertView, parent, itemLayoutRes));
	}

	abstract protected View newView(Context context, int position, ViewGroup parent, int itemLayoutRes);
	abstract protected void bindView(View view, Context context, int position);
	
	public void sort(Comparator<? super T> comparator) {
		synchronized (lock) {
			if (itemBuffer != null) {
				Collections.sort(itemBuffer, comparator);
			} else {
				Collections.sort(items, comparator);
			}
		}
		if (notifyOnChange) notifyDataSetChanged();
	}
	
	public void setNotifyOnChange(boolean notifyOnChange) {
		this.notifyOnChange = notifyOnChange;
	}
	
	public Context getContext()
	{
		return context;
	}
	
	public void remove(T object) {
		synchronized (lock) {
			if (itemBuffer != null) {
				itemBuffer.remove(object);
			} else {
				// List.remove drops only the first element equal to object by equals, and does
				// nothing if none matches.
				items.remove(object);
			}
		}
		if (notifyOnChange) notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Resetting the flag here means an explicit notify call re-enables automatic
		// notifications.
		notifyOnChange = true;
	}
	
}
