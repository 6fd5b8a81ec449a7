/*
 * Builds the communication screen, whose message board, call and mail panels and toggle button
 * each forward a click to the hosting activity, cast to MainActivity. The root view is cached in a
 * field and returned again on later onCreateView calls, so element lookups, listeners and the
 * swipe handler are set up once per fragment instance. A left-to-right swipe on the root view
 * longer than Const.TOUCH_PIX calls the activity's toggle(), just as the toggle button does.
 */
package com.solrodor.pmp.ui.frag;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solrodor.percentlayout.PercentRelativeLayout;
import com.solrodor.pmp.R;
import com.solrodor.pmp.common.Const;
import com.solrodor.pmp.common.ConstMessage;
import com.solrodor.pmp.ui.activity.MainActivity;

@SuppressLint("InflateParams") 
public class CommunicationFrag extends Fragment{
	
	private View view;
	private PercentRelativeLayout messageBoard;
	private TextView messageCount;
	private PercentRelativeLayout callPhone;
	private PercentRelativeLayout sendMail;
	private Button communicationToggle;
	private boolean hasMessage = false;
	private float x1 = 0;
	private float x2 = 0;

	public static CommunicationFrag newInstance() {
		CommunicationFrag fragment = new CommunicationFrag();
		fragment.setArguments(null);

		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A cached view may still be attached to the container from an earlier onCreateView, and
		// adding a view that already has a parent throws, so it is detached first.
		if (view != null) {
			ViewGroup vp = (ViewGroup) view.getParent();
			if (vp != null) {
				vp.removeView(view);
			}
		} else {
			view = inflater.inflate(R.layout.communication, null);
			this.findElement(view);
			view.setOnTouchListener(this.fragTouch);
			this.action();
		}

		return view;
	}
	
	private void findElement(View view){
		this.messageBoard = (PercentRelativeLayout)view.findViewById(R.id.communicate_message_layout);
		this.messageCount = (TextView)view.findViewById(R.id.message_count);
		this.callPhone = (PercentRelativeLayout)view.findViewById(R.id.communicate_call_layout);
		this.sendMail = (PercentRelativeLayout)view.findViewById(R.id.communicate_sendmail_layout);
		this.communicationToggle = (Button)view.findViewById(R.id.communication_toggle);
		
		// Runs only after messageCount is assigned above, since hasMessage() dereferences it.
		this.hasMessage();
	}
	
	/**
	 * Uses INVISIBLE rather than GONE, so the hidden count label keeps its space in the layout.
	 */
	private void hasMessage(){
		if(this.hasMessage)
			this.messageCount.setVisibility(View.VISIBLE);
		else
			this.messageCount.setVisibility(View.INVISIBLE);
	}
	
	private void action(){
		// A loading dialog is requested through the activity's mainHandler before
		// goCommunication() is called.
		this.messageBoard.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainActivity)CommunicationFrag.this.getActivity()).mainHandler.sendEmptyMessage(ConstMessage.SHOW_LOADING_DIALOG);
				((MainActivity)CommunicationFrag.this.getActivity()).goCommunication();
			}
		});
		
		this.callPhone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainActivity)CommunicationFrag.this.getActivity()).callPhone();
			}
		});
		
		this.communicationToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainActivity)CommunicationFrag.this.getActivity()).toggle();
			}
		});
		this.sendMail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainActivity)CommunicationFrag.this.getActivity()).sendEmail();
			}
		});
	}
	@SuppressLint("ClickableViewAccessibility") 
	private View.OnTouchListener fragTouch = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean isConsumed = false;
			// Only touches on the root view itself are handled; returning true for ACTION_DOWN is
			// what makes Android deliver the matching ACTION_UP to this listener.
			if(v.getId() == CommunicationFrag.this.view.getId()){
				int action = event.getAction();
				switch(action){
					case MotionEvent.ACTION_DOWN:
						CommunicationFrag.this.x1 = event.getX();
						break;
					case MotionEvent.ACTION_UP:
						CommunicationFrag.this.x2 = event.getX();
						// Down at x=100 and up at x=300 gives 200, which toggles if
						// Const.TOUCH_PIX is below 200; a leftward swipe gives a negative
						// difference and never toggles.
						if(CommunicationFrag.this.x2 - CommunicationFrag.this.x1 > Const.TOUCH_PIX){
							((MainActivity)CommunicationFrag.this.getActivity()).toggle();
						}
						break;
				}
				isConsumed = true;
			}
			return isConsumed;
		}
	};
}
