/*
 * The fast search page, chosen by the fast_search_mode setting; it shows its title as the search
 * page does.
 */
package com.github.tvbox.osc.ui.activity;

public class FastSearchActivity extends SearchActivity {
}
