/*
 * Hosts a ViewPager whose pages are each built by their own view creator from the node's "items"
 * children, with an optional SlidingTabLayout strip above the pager. create lays out the strip and
 * the pager inside the item rect and builds each page into a MyRelativeLayout. It hands those
 * layouts to a PagerAdapter that keeps every page attached once it has been added. A page's
 * "didAppear" command runs once, on its first appearance, through checkLoad and the
 * "sys_page_load" flag stored on the page node. A page-change listener passes the selected index
 * to a bound creator and turns pulls past either edge into actions or the side menu. updateField
 * moves the pager in answer to "sys_tabidx" or to device state changes, and onResize repeats the
 * layout math after initSize.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.SlidingTabLayout;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CreatorAbsScrollView extends IViewCreator {
    ViewPager       _pager;
    /**
     * Set from "canscroll"; when true, this pager declines the touch events sent to its
     * onTouchEvent, and canScroll reports any nested pager of this class as scrollable.
     */
    boolean         _touch;
    PagerAdapter    _pagerAdapter;
    /**
     * The last scroll state seen by the page-change listener, used to tell a pull against an edge
     * from a swipe that settled on a new page.
     */
    int             _paperstatus;
    SlidingTabLayout _tabs;
    View            _baseView = null;
    boolean         _canscroll = true;
    /**
     * pageitems, pagevid and pageview are parallel lists: entry i of each belongs to page i,
     * because create appends to all three for each page it builds.
     */
    ArrayList<TreeNode>     pageitems = new ArrayList<>();
    ArrayList<Integer>      pagevid = new ArrayList<>();
    ArrayList<MyRelativeLayout> pageview;

    /**
     * An inner class so it can read _touch; when canScroll returns true for a view under the touch
     * point, ViewPager lets that view have the horizontal drag instead of turning the page.
     */
    public class MyViewPager extends ViewPager {
        public MyViewPager(Context context) {
            super(context);
        }

        public MyViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return super.dispatchTouchEvent(event);
        }

        @Override
        protected boolean canScroll(View v, boolean c, int dx, int x, int y) {
            Log.i("viewpager", v.getClass().getName());
            // The map view classes checked here always get the drag, so panning a map inside a
            // page never flips the page.
            if (v.getClass().getName().equals("com.baidu.mapapi.map.MapView")) {
                return true;
            }
            if (v.getClass().getName().equals("com.mivenex.ViewCreator.CreatorAbsScrollView$MyViewPager")) {
                // With "canscroll" on, a pager of this class leaves the drag to its children;
                // otherwise they are checked below.
                if (_touch) return true;
            }
            if (v.getClass().getName().equals("com.amap.api.maps.MapView") ||
                    v.getClass().getName().equals("com.amap.api.maps.SupportMapFragment") ||
                    v.getClass().getName().equals("com.google.android.gms.maps.MapView") ||
                    v.getClass().getName().equals("com.google.android.gms.maps.SupportMapFragment"))
                return true;
            // A nested pager of the CreatorAbsScrollView2 class always keeps its own drags,
            // whatever _touch is.
            if (v.getClass().getName().equals("com.mivenex.ViewCreator.CreatorAbsScrollView2$MyViewPager")) {
                return true;
            }
            // Goes on into the children of v, each checked by this method.
            return super.canScroll(v, c, dx, x, y);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // With _touch on, returning false means this pager does not handle the drag itself,
            // though setCurrentItem still changes pages.
            if (_touch) {
                return false;
            }
            return super.onTouchEvent(event);
        }
    }

    @Override
    public void onResize() {
        // Repeats create's layout math with fresh sizes from initSize; only the inner sizes of the
        // page layouts are updated, not their layout params.
        initSize();

        RelativeLayout.LayoutParams flp;
        float           tabsize = 0;
        if (_baseView != null) {
            // The tab strip is 42 dp tall; at a density of 2.0 that is 84 px, so the pager starts
            // 84 px lower and is 84 px shorter.
            tabsize   = DensityUtil.dip2px(_parent.getContext(), 42);
            RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            tlp.leftMargin = (int) il;
            tlp.topMargin = (int) it;
            tlp.width = (int) iw;
            tlp.height = (int) tabsize;

            flp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            flp.leftMargin = (int) il;
            flp.topMargin = (int) (it + tabsize);
            flp.width = (int) iw;
            flp.height = (int) (ih - tabsize);

            _baseView.setLayoutParams(tlp);
        }
        else {
            flp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            flp.leftMargin = (int) il;
            flp.topMargin = (int) it;
            flp.width = (int) iw;
            flp.height = (int) ih;
        }
        _pager.setLayoutParams(flp);

        for(MyRelativeLayout rl: pageview){
            rl._iw = (int)iw;
            rl._ih = (int)(ih - tabsize);
            rl._vw = w;
            rl._vh = h;
        }
    }

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect prect, float scale) {
        TreeNode items = node.node("items");

        RelativeLayout.LayoutParams tlp = null;
        RelativeLayout.LayoutParams flp;
        _baseView   = null;
        Rect        rt = new Rect(0, 0, prect.width(), prect.height());

        super.create(vidx, parent, node, prect, scale);

        _vidx       = vidx;
        _trans      = parent.trans();
        _prect      = new Rect(prect);
        _node       = node;
        _parent     = parent;

        initSize();
        _pager      = new MyViewPager(parent.getContext());

        // An empty "canscroll" gives false; any other value except "0" gives true.
        if (!_node.get("canscroll").isEmpty()) {
            _touch = !_node.get("canscroll").equals("0");
        }
        else {
            _touch = false;
        }

        float tabsize;
        // Any non-empty "tabs" value adds the strip, inflated through the top activity's layout
        // inflater.
        if (!_node.get("tabs").isEmpty()) {
            _baseView   = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.layout_tab_sliding, null);
            _tabs       = _baseView.findViewById(R.id.tl_1);
            _tabs.setTabSpaceEqual(true);

            tabsize     = DensityUtil.dip2px(parent.getContext(), 42);
            tlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            tlp.leftMargin = (int) il;
            tlp.topMargin = (int) it;
            tlp.width = (int) iw;
            tlp.height = (int) tabsize;

            flp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            flp.leftMargin = (int) il;
            flp.topMargin = (int) (it + tabsize);
            flp.width = (int) iw;
            flp.height = (int) (ih - tabsize);
        }
        else {
            tabsize     = 0;
            flp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            flp.leftMargin = (int) il;
            flp.topMargin = (int) it;
            flp.width = (int) iw;
            flp.height = (int) ih;
        }

        pageview = new ArrayList<>();

        TreeNode                pnode;
        ViewHelper.getViewList(_vidx);
        Iterator<String>    itr = items.enumerator(-14).iterator();

        // index of the first page that has a didAppear action
        int         appear = -1;
        int         vid;
        MyRelativeLayout playout;
        IViewCreator creator;
        List<IViewCreator>  clist;
        while (itr.hasNext()) {
            pnode = items.node(itr.next());
            // An item whose type yields no creator is skipped, so page indices count only the
            // pages actually built.
            if ((creator = ViewHelper.newViewCreator(pnode.get("type"), _widget)) != null) {
                creator.setId(pnode.get("id"));
                // With "new_vid" set to 1, the page gets its own view id and creator list.
                // Otherwise the page shares this view's id. Either id is kept for its didAppear
                // command.
                if(pnode.get("new_vid").equals("1")){
                    vid = ViewHelper.getViewId();
                    clist = ViewHelper.geViewListForce(vid);
                }
                else{
                    vid = _vidx;
                    clist = ViewHelper.getViewList(_vidx);
                }
                pagevid.add(vid);
                if (appear < 0 && pnode.has("didAppear")) {
                    appear = pageitems.size();
                }
                // Marks the page as not yet loaded, so checkLoad will run its "didAppear" command
                // the first time it appears.
                pnode.set("sys_page_load", "0");

                playout = new MyRelativeLayout(parent.getContext());
                playout._iw = (int)iw;
                playout._ih = (int)(ih - tabsize);
                playout._vw = w;
                playout._vh = h;

                RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                plp.leftMargin = 0;
                plp.topMargin = 0;
                plp.width = (int) iw;
                plp.height = (int) (ih - tabsize);
                playout.setLayoutParams(plp);

                // rt is reused as the page rect, sized from the page layout's _vw and _vh rather
                // than from the pager's inner size.
                rt.set(0, 0, (int)playout._vw, (int)playout._vh);

                clist.add(creator);
                creator.create(vid, playout, pnode, rt, scale);
                playout.setTitle(Lang.get(pnode.get("title")));
                pageview.add(playout);
                pageitems.add(pnode);
            }
        }

        // destroyItem does nothing, and instantiateItem adds a page only when it has no parent, so
        // each page stays in the pager once added and keeps its views and state.
        _pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return pageview.size();
            }

            @Override
            public float getPageWidth(int position) {
                // A "rate" above 0.001 sets the page width as a fraction of the pager width, so
                // 0.5 shows two pages side by side; a missing or zero rate gives full width.
                if(position < pageitems.size()){
                    float fc = pageitems.get(position).getFloat("rate");
                    if(fc > 0.001)
                        return fc;
                }
                return 1;
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                if(pageview.get(position).getParent() == null)
                    ((ViewPager) container).addView(pageview.get(position));
                return pageview.get(position);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return pageview.get(position).title();
            }
        };

        _pager.setAdapter(_pagerAdapter);

        // "defidx" is applied only when above 0, since the pager already starts on page 0.
        if(_node.getInt("defidx") > 0)
            _pager.setCurrentItem(_node.getInt("defidx"));

        // ViewPager reports no page selection for the page shown at start, so it is loaded here
        // when some page has a didAppear action.
        if (appear >= 0) {
            checkLoad(_pager.getCurrentItem());
        }

        if (_baseView != null) {
            // This runs after setAdapter, so the strip can read its titles from getPageTitle,
            // which returns each page layout's title.
            _tabs.setViewPager(_pager);
            parent.addView(_baseView, tlp);
        }

        _pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // The selected page is loaded, then its index is sent as "sys_tabidx" to the
                // creator that "bind" names under this view's id, letting another view follow the
                // current tab.
                int     page = _pager.getCurrentItem();
                checkLoad(page);
                if (!_node.get("bind").isEmpty()) {
                    IViewCreator creator = ViewHelper.getCreator(_vidx, _node.get("bind"));
                    if (creator != null) {
                        TreeNode node = new TreeNode();
                        node.set("sys_tabidx", "" + arg0);
                        creator.updateField(node);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                // A drag that ends in idle with no settling step means the user tried to pull past
                // an edge of the pager.
                switch (arg0) {
                    case ViewPager.SCROLL_STATE_DRAGGING: {
                        _paperstatus = ViewPager.SCROLL_STATE_DRAGGING;
                        // Starting a drag also closes the main activity's menu.
                        MainActivity._mainAct.closeMenu();
                    }
                    break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        _paperstatus = ViewPager.SCROLL_STATE_SETTLING;
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        if (_paperstatus != ViewPager.SCROLL_STATE_SETTLING) {
                            if (_paperstatus == ViewPager.SCROLL_STATE_DRAGGING) {
                                // With 3 pages, a pull at page 2 with "rightPush" 1 runs
                                // "rightAction"; at page 0 with more than one page, "leftPush" 1
                                // takes precedence over "leftMenu" 1. With a single page, only the
                                // right-edge check can match.
                                if (_pager.getCurrentItem() == _pagerAdapter.getCount()-1 && (_node.get("rightPush")).equals("1")) {
                                    CmdHelper.viewAction(_vidx, _widget, _node.node("rightAction"), null, _trans);
                                }
                                else if (_pager.getCurrentItem() == 0 && _pagerAdapter.getCount() > 1) {
                                    if ((_node.get("leftPush")).equals("1")) {
                                        CmdHelper.viewAction(_vidx, _widget, _node.node("leftAction"), null, _trans);
                                    }
                                    else if ((_node.get("leftMenu")).equals("1")) {
                                        ConfigActivity._mainAct.openMenu();
                                    }
                                }
                            }
                        }
                        // The state returns to idle after every scroll, so the next pull must
                        // start with a fresh drag.
                        _paperstatus = ViewPager.SCROLL_STATE_IDLE;
                        break;
                }
            }
        });

        parent.addView(_pager, flp);

        // Returns the full inner height ih, which includes the tab strip when it is present.
        return (int) ih;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean setField(TreeNode fields) {
        return true;
    }

    protected void checkLoad(int page) {
        // Runs a page's "didAppear" at most once: the flag goes from "0" to "1" even when the
        // command is empty, and the command runs under the page's own view id from pagevid.
        if (pageitems.get(page).has("didAppear") && pageitems.get(page).get("sys_page_load").equals("0") && pageitems.size() > page) {
            pageitems.get(page).set("sys_page_load", "1");

            String cmd = pageitems.get(page).get("didAppear");
            if (!cmd.isEmpty()) {
                CmdHelper.ctrlAction(_widget, cmd, pagevid.get(page), "");
            }
        }
    }

    /**
     * Last device values seen by updateField, so that page jumps happen only when a value changes
     * rather than on every update.
     */
    public String steng = "";
    public String stlock = "";
    public String stdor = "";
    @Override
    public boolean updateField(TreeNode fields) {
        TreeNode dev = UtilsField.curdev();
        // With no current device, only an explicit "sys_tabidx" is acted on.
        if(dev == null){
            if(!fields.get("sys_tabidx").isEmpty()){
                _pager.setCurrentItem(fields.getInt("sys_tabidx"));
                ControllerHelper.sendUpdate(0, null);
            }
            return true;
        }

        // "dorlock" takes precedence over "engon". When "lloc.dorst" turns to "1", the pager jumps
        // to the "dorlock" page; with stdor "0", dorst "1" and "dorlock" 2 it shows page 2. Later
        // updates with dorst still "1" do not move it, so the user can swipe away.
        if(!_node.get("dorlock").isEmpty()){
            if(dev.get("lloc.dorst").equals("1") && !stdor.equals("1"))
                if(_pager.getCurrentItem() != _node.getInt("dorlock"))
                    _pager.setCurrentItem(_node.getInt("dorlock"));
            stdor = dev.get("lloc.dorst");
        }
        else if(!_node.get("engon").isEmpty()){
            // A switch of "lloc.eng" to "1" jumps to the "engon" page, and a switch from "1" to
            // "0" jumps to the "engoff" page; an unchanged value moves nothing.
            if(dev.get("lloc.eng").equals("1") && !steng.equals("1")){
                if(_pager.getCurrentItem() != _node.getInt("engon"))
                    _pager.setCurrentItem(_node.getInt("engon"));
            }
            else if(dev.get("lloc.eng").equals("0") && steng.equals("1")){
                if(_pager.getCurrentItem() != _node.getInt("engoff"))
                    _pager.setCurrentItem(_node.getInt("engoff"));
            }
            steng = dev.get("lloc.eng");
        }

        // An explicit "sys_tabidx" is applied after the device rules, so it decides the page when
        // both act in one update, and it is followed by a sendUpdate call.
        if(!fields.get("sys_tabidx").isEmpty()){
            _pager.setCurrentItem(fields.getInt("sys_tabidx"));
            ControllerHelper.sendUpdate(0, null);
        }

        return true;
    }

    @Override
    public boolean verify() {
        return false;
    }
}
