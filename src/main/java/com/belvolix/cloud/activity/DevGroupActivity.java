/*
 * Manages the user's custom device groups. onCreate requests the group list, and the screen then
 * offers add from the menu, rename and delete from each row, and opening GroupingActivity on item
 * click. Each server reply reaches one of four static callbacks, which post a typed message to the
 * handler. A successful add or rename, and any delete reply, triggers another getDevGroup. The
 * reply to that call replaces devGroups, refreshes the adapter and hands the list to
 * HomeFragment's mDevBind.
 */
package com.belvolix.cloud.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.R;
import com.belvolix.cloud.adapter.DevGroupAdapter;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.fragment.HomeFragment;
import com.belvolix.cloud.pojo.DevGroupResult;
import com.belvolix.cloud.pojo.ErrorResult;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.belvolix.cloud.utils.StringUtil;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class DevGroupActivity extends BaseActivity
{
	private static final String TAG = DevGroupActivity.class.getSimpleName();

	/**
	 * One message code for each static callback, so dispatchMessage can tell the reply types
	 * apart.
	 */
	private static final int MSG_WHAT_GET_DEV_GROUP =	1;
	private static final int MSG_WHAT_ADD_DEV_GROUP =	2;
	private static final int MSG_WHAT_DELETE_DEV_GROUP = 3;
	private static final int MSG_WHAT_MODIFY_GROUP = 4;

	private ListView     mListView;
	DevGroupAdapter mAdapter;
	private DevGroupHandler mDevGroupHandler;
	/**
	 * Static so the static callbacks can post to it; onCreate sets it before the first request is
	 * sent.
	 */
	private static DevGroupHandler mHandler;

	private static Context mContext;
	private TextView  tvNoGroup;

	/**
	 * Shared by the add and rename dialogs. Each show call points it at the newly inflated layout,
	 * and the OK listener reads the field at click time.
	 */
	private TextInputLayout inputLayoutName;
	/**
	 * Starts as an empty list handed to the adapter; a group reload replaces this reference with
	 * the parsed list.
	 */
	List<DevGroupResult.DevGroup> devGroups = new ArrayList<>();

	private AlertDialog mDialog;
	/**
	 * Kept apart from mDialog so the rename buttons dismiss the rename dialog and the add buttons
	 * dismiss the add dialog.
	 */
	private AlertDialog mModDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dev_group);

		mDevGroupHandler = new DevGroupHandler();
		mHandler         = mDevGroupHandler;

		mContext = this;

		Toolbar toolbar = findViewById(R.id.tool_bar_dev_group);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.custom_group));

		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		tvNoGroup = findViewById(R.id.tv_no_dev_group);
		mListView = findViewById(R.id.list_view_dev_group);
		mAdapter = new DevGroupAdapter(this, devGroups);
		mListView.setAdapter(mAdapter);

		mAdapter.setDevGroupListener(new DevGroupAdapter.DevGroupListener()
		{
			@Override
			public void onItemClick(View v, int position)
			{
				// Positions from the adapter index directly into devGroups, so the two must hold
				// the same contents.
				DevGroupResult.DevGroup group = devGroups.get(position);
				Intent intent = new Intent(DevGroupActivity.this, GroupingActivity.class);
				intent.putExtra("dev_group", group);
				startActivity(intent);
			}

			@Override
			public void onEdit(View v, int position)
			{
				final int groupId   = devGroups.get(position).getGroupid();
				final String groupName = devGroups.get(position).getGroupname();
				showModGroupNameDialog(groupId,groupName);
			}

			@Override
			public void onDelete(View v, int position)
			{
				final DevGroupResult.DevGroup devGroup = devGroups.get(position);
				showDeleteGroupDialog(devGroup);
			}
		});

		// First load of the groups. The return value is only logged, and the list arrives later
		// through devGroupCallback.
		int ctrlNetErrorCode = HTCloudUtil.getDevGroup();
		LogUtil.d(TAG, "getDevGroup ret:" + ctrlNetErrorCode);
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_add, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Only the add item is handled here; every selection is still passed on to the superclass.
		if(id == R.id.add1)
		{
			showGroupDialog();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The dialog is filled with the current name. OK trims the input, so "  Home  " is checked and
	 * sent as "Home". An empty result shows a toast and leaves the dialog open.
	 */
	private void showModGroupNameDialog(final int groupid,String name )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v = LayoutInflater.from(this).inflate(R.layout.layout_group_dialog, null);

		inputLayoutName = v.findViewById(R.id.input_layout_group_name);
	    EditText editText = inputLayoutName.getEditText();
			editText.setText(name);
		Button btnCancel = v.findViewById(R.id.btn_cancel_layout_group);
		Button btnOk = v.findViewById(R.id.btn_ok_layout_group);
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String name = inputLayoutName.getEditText().getText().toString().trim();

				if (TextUtils.isEmpty(name))
				{
					Toast.makeText(DevGroupActivity.this, getString(R.string.name_is_null), Toast.LENGTH_SHORT).show();
				}
				else
				{
					int length = StringUtil.stringLength(name);
					// Length is measured by StringUtil.stringLength; anything above 100 shows a
					// toast and leaves the dialog open.
					if (length > 100)
					{
						Toast.makeText(DevGroupActivity.this, getString(R.string.name_too_long), Toast.LENGTH_SHORT).show();
						return;
					} else
					{
						LogUtil.d(TAG, "长度:" + length);
						try
						{
							// Encoded explicitly as UTF-8. If that encoding throws, the request is
							// skipped but the dialog is still dismissed.
							byte[] bytes = name.getBytes("utf8");
							HTCloudUtil.modifyGroupName(groupid, bytes);

						} catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
						mModDialog.dismiss();
					}
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mModDialog.dismiss();
			}
		});

		builder.setView(v);
		builder.setCancelable(false);

		mModDialog = builder.create();
		mModDialog.show();
	}
	/**
	 * Same layout and checks as the rename dialog, but it starts with an empty field and sends
	 * addDevGroup instead.
	 */
	private void showGroupDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v = LayoutInflater.from(this).inflate(R.layout.layout_group_dialog, null);

		inputLayoutName = v.findViewById(R.id.input_layout_group_name);

		Button btnCancel = v.findViewById(R.id.btn_cancel_layout_group);
		Button btnOk = v.findViewById(R.id.btn_ok_layout_group);
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String name = inputLayoutName.getEditText().getText().toString().trim();

				if(TextUtils.isEmpty(name))
				{
					Toast.makeText(DevGroupActivity.this, getString(R.string.name_is_null), Toast.LENGTH_SHORT).show();
				}
				else
				{
					int length = StringUtil.stringLength(name);
					if(length > 100)
					{
						Toast.makeText(DevGroupActivity.this, getString(R.string.name_too_long), Toast.LENGTH_SHORT).show();
						return;
					}
					else
					{
						LogUtil.d(TAG, "长度:" + length);
						try
						{
							HTCloudUtil.addDevGroup(name.getBytes("utf8"));

						} catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
						mDialog.dismiss();
					}
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mDialog.dismiss();
			}
		});

		builder.setView(v);
		builder.setCancelable(false);

		mDialog = builder.create();
		mDialog.show();
	}
	private void showDeleteGroupDialog( final DevGroupResult.DevGroup devGroup)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.tip));
		builder.setMessage("您确定删除\"" + devGroup.getGroupname() + "\"吗?");
		// A null listener means "no" only closes the dialog.
		builder.setNegativeButton(android.R.string.no, null);
		builder.setPositiveButton(android.R.string.yes ,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The group is removed locally at once. The reply then triggers a reload, after a
				// failure toast on error.
				HTCloudUtil.deleteGroup(devGroup.getGroupid());
				//主动刷新
				devGroups.remove(devGroup);
				mAdapter.update(devGroups);
			}
		});
		builder.create().show();
	}

	private class DevGroupHandler extends Handler
	{
		public DevGroupHandler()
		{
		}

		public DevGroupHandler(Looper looper)
		{
		}

		@Override
		public void dispatchMessage(Message msg)
		{
			switch(msg.what)
			{
				case MSG_WHAT_GET_DEV_GROUP:
				{
					try
					{
						// The group list is decoded as UTF-8, while the other three replies use
						// the platform default charset.
						String result = new String((byte[]) msg.obj, "utf8");
						LogUtil.d(TAG, "自定义组:"+result);
						Gson gson     = new Gson();
						DevGroupResult groupResult = gson.fromJson(result, DevGroupResult.class);
						int            size        = groupResult.getGroups().size();

						// An empty server list only shows the "no group" text. devGroups and the
						// adapter keep their previous contents in that case.
						if(size > 0)
						{
								tvNoGroup.setVisibility(View.GONE);
								devGroups = groupResult.getGroups();
								mAdapter.update(devGroups);
								HomeFragment.thiz.mDevBind.setGroups(devGroups);
						}
						else
						{
							tvNoGroup.setVisibility(View.VISIBLE);
						}
					}
					catch(UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
				}
				break;

				case MSG_WHAT_ADD_DEV_GROUP:
				{
					String      result     = new String((byte[])msg.obj);
					Gson        gson       = new Gson();
					ErrorResult errorResult = gson.fromJson(result, ErrorResult.class);
					int         errorCode    = errorResult.getError_code();
					if(errorCode == 0)
					{
						Toast.makeText(DevGroupActivity.this, getString(R.string.add_success), Toast.LENGTH_SHORT).show();
						// A successful add reloads the list from the server; a failed add leaves
						// the list as it was.
						HTCloudUtil.getDevGroup();
					}
					else
					{
						Toast.makeText(DevGroupActivity.this, getString(R.string.add_fail), Toast.LENGTH_SHORT).show();
					}
				}
				break;

				case MSG_WHAT_DELETE_DEV_GROUP:
				{
					String      result     = new String((byte[])msg.obj);
					Gson        gson       = new Gson();
					ErrorResult errorResult = gson.fromJson(result, ErrorResult.class);
					int         errorCode    = errorResult.getError_code();
					if(errorCode == 0)
					{
						Toast.makeText(DevGroupActivity.this, getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
						// Reloading on success and on failure replaces the locally trimmed list
						// with the server's view, so a refused delete brings the group back.
						HTCloudUtil.getDevGroup();
					}
					else
					{
						Toast.makeText(DevGroupActivity.this, getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
						HTCloudUtil.getDevGroup();
					}
					break;
				}
				case MSG_WHAT_MODIFY_GROUP:
				{
					String      result     = new String((byte[])msg.obj);
					Gson        gson       = new Gson();
					ErrorResult errorResult = gson.fromJson(result, ErrorResult.class);
					int         errorCode    = errorResult.getError_code();
					if(errorCode == 0)
					{
						Toast.makeText(DevGroupActivity.this, getString(R.string.modify_success), Toast.LENGTH_SHORT).show();
						// A successful rename reloads the whole list rather than patching the
						// single entry.
						HTCloudUtil.getDevGroup();
					}
					else
					{
						Toast.makeText(DevGroupActivity.this, getString(R.string.modify_fail), Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		}
	}

	/**
	 * Static entry points that may be called from any thread. Each wraps the raw reply under its
	 * own code and posts it, and each needs onCreate to have set mHandler.
	 */
	public static void devGroupCallback(byte[] result)
	{
		Message message = mHandler.obtainMessage();
		message.what = MSG_WHAT_GET_DEV_GROUP;
		message.obj  = result;
		mHandler.sendMessage(message);
	}

	public static void addDevGroupCallback(byte[] result)
	{
		Message message = mHandler.obtainMessage();
		message.what = MSG_WHAT_ADD_DEV_GROUP;
		message.obj  = result;
		mHandler.sendMessage(message);
	}

	public static void deleteGroupCallback(byte[] result)
	{
		Message message = mHandler.obtainMessage();
		message.what = MSG_WHAT_DELETE_DEV_GROUP;
		message.obj  = result;
		mHandler.sendMessage(message);
	}

	public static void modifyGroupNameCallback(byte[] result)
	{
		Message message = mHandler.obtainMessage();
		message.what = MSG_WHAT_MODIFY_GROUP;
		message.obj  = result;
		mHandler.sendMessage(message);
	}
}
