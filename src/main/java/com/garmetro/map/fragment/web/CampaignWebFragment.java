/*
 * Subclass of SimpleWebFragment that adds no members of its own.
 */
package com.garmetro.map.fragment.web;

public class CampaignWebFragment extends SimpleWebFragment {
}
