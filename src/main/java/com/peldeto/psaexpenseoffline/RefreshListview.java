/*
 * A ListView with a pull-to-refresh header. initialize inflates a header holding a progress bar,
 * adds it as a non-selectable list header and collapses it to zero height. On ACTION_DOWN,
 * onInterceptTouchEvent records the start position. On moves while the first item is at the top,
 * dispatchTouchEvent resizes the header to half the drag distance. setHeaderHeight arms mArrowUp
 * once the header passes the threshold, and on release onTouchEvent either starts a refresh, which
 * calls the listener, or collapses the header. The caller must call completeRefreshing when its
 * refresh ends.
 */
package com.peldeto.psaexpenseoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

public class RefreshListview extends ListView {
  
  /**
   * Arming threshold in dp, converted to pixels in initialize; at density 2.0 it is 124 px.
   */
  private static final int HEADER_HEIGHT_DP = 62;
  
    private View       mHeaderContainer = null;
    private View        mHeaderView = null;
    private ProgressBar mProgress   = null;
    
  private float mY           = 0;
  private float mHistoricalY = 0;
  
  /**
   * Header height at the start of the gesture, so a drag that begins with the header open
   * continues from that height.
   */
  private int mInitialHeight = 0;

  /**
   * True while the header has been pulled past the threshold and releasing it would start a
   * refresh.
   */
  private boolean mArrowUp = false;

  private boolean mIsRefreshing = false;

  private int mHeaderHeight = 0;
  
  private OnRefreshListener mListener = null;

  boolean isRefreshing = false;
  public Context context;
  
  public RefreshListview( Context context ) {
    super( context );
    this.context = context;
    initialize();
  }

  public RefreshListview( Context context, AttributeSet attrs ) {
    super( context, attrs );
    this.context = context;
    initialize();
  }

  public RefreshListview( Context context, AttributeSet attrs, int defStyle ) {
    super( context, attrs, defStyle );
    this.context = context;
    initialize();
  }
  
  public void setOnRefreshListener( OnRefreshListener l ) {
    mListener = l;
  }
  
  /**
   * アニメーションの終了
   */
  public void completeRefreshing() {
    // setHeaderHeight(0) runs after the flag is cleared, so 0 < mHeaderHeight also disarms
    // mArrowUp.
    mProgress.setVisibility( View.INVISIBLE );
    mIsRefreshing = false;
    setHeaderHeight( 0 );
    invalidateViews();
  }
  
  @Override
  public boolean onInterceptTouchEvent( MotionEvent ev ) {
    switch( ev.getAction() ) {
    case MotionEvent.ACTION_DOWN:
      mY = mHistoricalY = ev.getY();
      if( mHeaderContainer.getLayoutParams() != null ) {
        mInitialHeight = mHeaderContainer.getLayoutParams().height;
      }
      break;
    }
    // Only records state; super still decides whether to intercept, so scrolling is unaffected.
    return super.onInterceptTouchEvent( ev );  
  }
  
  @Override
  public boolean onTouchEvent( MotionEvent ev ) {
    switch( ev.getAction() ) {
    case MotionEvent.ACTION_UP:
      // When armed and online, the header is held at 100 px and the refresh starts. When armed but
      // offline, everything is reset at once. When not armed, the header collapses only if the
      // list is scrolled fully to the top.
      if ( !mIsRefreshing ) {
        if ( mArrowUp ) {
        	if(isNetworkAvailable())
        	{
        		setHeaderHeight( 100 );
        		startRefreshing();
        	}
        	else
        	{
        		completeRefreshing();
        	}          
        } 
        else {
          if ( this.getChildAt( 0 ).getTop() == 0 ) {
            setHeaderHeight( 0 );
          }
        }
      }
      else {
        // A release during a refresh snaps the header back to 100 px.
        setHeaderHeight( 100 );
      }
      
    }
    return super.onTouchEvent( ev );  
  }
  
  public boolean isNetworkAvailable() 
  {
     ConnectivityManager connectivityManager 
           = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
     NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
     return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  
  }
  
  @Override
  public boolean dispatchTouchEvent( MotionEvent ev ) {
    int action = ev.getAction();

    boolean ret = false;
    
    if ( ( action == MotionEvent.ACTION_MOVE ) && ( getFirstVisiblePosition() == 0 ) ) {
      // direction is measured from the previous event, while height is half the total drag since
      // ACTION_DOWN. For example, down at y=200, move to y=400 with mInitialHeight 0 gives 100 px,
      // which passes the 93 px threshold at density 1.5.
      float direction = ev.getY() - mHistoricalY;
      
      int height = ( int )( ev.getY() - mY ) / 2 + mInitialHeight;
      
      // Dragging above the start point would give a negative height, so it is clamped to 0.
      if ( height < 0 ) {
        height = 0;
      }
      
      float distance = Math.abs( mY - ev.getY() );
      
      ViewConfiguration vc = ViewConfiguration.get( getContext() );
      
      // Moves within the touch slop are ignored, and a move with direction exactly 0 leaves the
      // header unchanged.
      if ( distance > vc.getScaledTouchSlop() ) {
        if ( direction > 0 ) {
          if ( this.getChildAt( 0 ).getTop() == 0 ) {
            setHeaderHeight( height );
          }
        }
        else if ( direction < 0 ) {
          if ( this.getChildAt( 0 ).getTop() == 0 ) {
            setHeaderHeight( height );
          }
        }
      }
      mHistoricalY = ev.getY();
    }
    
    // Any exception from the normal dispatch is swallowed, and the event then reports false.
    try {
      ret = super.dispatchTouchEvent( ev );
    } catch ( Exception e ) {
    }
    
    return ret;
  }
  
  private void initialize() {
    mHeaderContainer   = (( LayoutInflater ) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE )).inflate( R.layout.refreshheader, null );
    mHeaderView        = mHeaderContainer.findViewById( R.id.refreshable_list_header );
    mProgress          = ( ProgressBar)mHeaderContainer.findViewById( R.id.refreshable_list_progress );

       
    // Runs from the constructor, so the header is added before any adapter can be set, as older
    // ListView versions require. The false argument makes the header non-selectable.
    addHeaderView( mHeaderContainer, null, false );
    
    mHeaderHeight = ( int )( HEADER_HEIGHT_DP * getContext().getResources().getDisplayMetrics().density );

    setHeaderHeight( 0 );
  }
  
  private void setHeaderHeight( int height ) {
    // Heights of 0 or 1 hide the inner header view, while the container still takes the given
    // height.
    if ( height <= 1 ) {
      mHeaderView.setVisibility( View.GONE );
    }
    else {
      mHeaderView.setVisibility( View.VISIBLE );
    }

    AbsListView.LayoutParams lp = ( AbsListView.LayoutParams )mHeaderContainer.getLayoutParams();

    // The container has no layout params until the first call, so new ones are created and their
    // height is overridden below.
    if ( lp == null ) {
      lp = new AbsListView.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
    }
    lp.height = height;
    mHeaderContainer.setLayoutParams( lp );

    // Arming only changes while no refresh runs. A height exactly equal to the threshold keeps the
    // current state.
    if ( !mIsRefreshing ) {
      if ( height > mHeaderHeight && ( mArrowUp == false ) ) {
        mArrowUp = true;
      }
      else if ( ( height < mHeaderHeight ) && mArrowUp ) {
        mArrowUp = false;
      }
    }
  }

  /**
   * 更新イベント開始
   */
  private void startRefreshing() {
    
    // Called from onTouchEvent, so the listener runs on the UI thread during the touch handling.
    mProgress.setVisibility( View.VISIBLE );

    mIsRefreshing = true;

    isRefreshing  = true;
    
    if ( mListener != null ) {
      mListener.onRefresh( this );
    }
  }
  
  //リフレッシュリスナー
  public interface OnRefreshListener {
    public void onRefresh( RefreshListview listView );
  }
}
