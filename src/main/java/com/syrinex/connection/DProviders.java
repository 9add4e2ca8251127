/*
 * Defines integer codes for transport providers and their map layers, plus per-city lists of those
 * codes, all built once in the static initialiser. Each city has a list of live providers and a
 * list of static ones, and allStaticProviders concatenates every static list. All constant values
 * are distinct. Most are grouped in hundreds per provider, with variants at fixed offsets from the
 * base.
 */
package com.syrinex.connection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DProviders {
	
	/**
	 * At 1, this value sits below every hundreds-based provider block, so it cannot clash with a
	 * variant offset.
	 */
	public static final int WIFI = 1;
	
	public static final int UBER = 1900;
	
	/**
	 * Within each block the variant suffixes keep the same offsets from the base: _GS is +1, _SP
	 * is +2, _PARKINGS or _P is +3, _CP is +4 and _HA is +5. For example, DRIVENOW_CP is 1400 + 4
	 * = 1404.
	 */
	public static final int CAR2GO = 100;
	public static final int CAR2GO_GS = 101;
	public static final int CAR2GO_SP = 102;
	public static final int CAR2GO_HA = 105;
	
	public final static int ENJOY = 200;
	public final static int ENJOY_PARKINGS = 203;
	public final static int ENJOY_GS = 201;
	public final static int ENJOY_HA = 205;
	public final static int ENJOY_SP = 202;
	
	/**
	 * These model codes step by 10 inside ENJOY's 200 block, staying clear of the +1 to +5 variant
	 * offsets.
	 */
	public final static int ENJOY500 = 210;
	public final static int ENJOY500L = 220;
	public final static int ENJOYMP3 = 230;
	
	public final static int TWIST = 400;
	public final static int TWIST_P = 403;
	public final static int TWIST_SP = 402;
	
	public final static int GUIDAMI = 300;
	public final static int GUIDAMI_SP = 302;
	
	public static final int BIKEMI = 500;
	public static final int BIKEMI_SP = 502;
	
	public final static int EVAI = 600;
	public final static int EVAI_SP = 602;
	public final static int EVAI_CP = 604;
	
	public final static int EQS = 700;
	public final static int EQS_SP = 702;
	
	public final static int GIRACI = 800;
	
	public final static int ROMA_CARSHARING = 900;
	public final static int ROMA_CARSHARING_SP = 902;
	public final static int ROMA_CARSHARING_ELECTRIC = 950;
	
	public final static int ROMA_BIKESHARING = 1000;
	public final static int ROMA_BIKESHARING_SP = 1002;
	
	public static final int SHARENGO = 1500;
	public static final int SHARENGO_CP = 1504;
	public static final int SHARENGO_HA = 1505;
	
	public final static int RECHARGE_STATION = 1301;
	
	public static final int TORINO_CARSHARING = 1100;
	public static final int TORINO_BIKESHARING = 1200;
	
	public final static int DRIVENOW = 1400;
	public final static int DRIVENOW_GS = 1401;
	public final static int DRIVENOW_PARKINGS = 1403;
	public final static int DRIVENOW_SP = 1402;
	public final static int DRIVENOW_CP = 1404;
	public final static int DRIVENOW_HA = 1405;
	
	/**
	 * These model codes step by 10 from 1410 to 1490, inside DRIVENOW's 1400 block and above its
	 * variant codes 1401–1405.
	 */
	public final static int DRIVENOW_MINI = 1410;
	public final static int DRIVENOW_MINI_CABRIO = 1420;
	public final static int DRIVENOW_MINI_CLUBMAN = 1430;
	public final static int DRIVENOW_MINI_COUNTRYMAN = 1440;
	public final static int DRIVENOW_MINI_NEW = 1450;
	public final static int DRIVENOW_BMW_1ER = 1460;
	public final static int DRIVENOW_BMW_ACTIVEE = 1470;
	public final static int DRIVENOW_BMW_X1 = 1480;
	public final static int DRIVENOW_BMW_I3 = 1490;
	
	public final static int ZEGO = 1800;
	
	public final static int APPTAXI = 2000;
	
	/**
	 * The lists are public, non-final and mutable ArrayLists, so any code can reassign or edit
	 * them. Because they hold Integer, remove(int) removes by index, and an Integer must be passed
	 * to remove a code.
	 */
	public static List<Integer> listMilanProviders;
	public static List<Integer> listMilanProvidersStatic;
	public static List<Integer> listRomaProviders;
	public static List<Integer> listRomaProvidersStatic;
	public static List<Integer> listFirenzeProviders;
	public static List<Integer> listFirenzeProvidersStatic;
	public static List<Integer> listTorinoProviders;
	public static List<Integer> listTorinoProvidersStatic;
	public static List<Integer> listRiminiProviders;
	public static List<Integer> listRiminiProvidersStatic;
	public static List<Integer> listBerlinoProvidersStatic;
	
	public static List<Integer> allStaticProviders;

	static {		
		// Copying Arrays.asList into an ArrayList gives a list that can grow; the fixed-size view
		// alone would reject add and remove.
		listMilanProviders = new ArrayList<Integer>(Arrays.asList(	new Integer(CAR2GO), new Integer(ENJOY), new Integer(TWIST), new Integer(SHARENGO),
											new Integer(ZEGO), new Integer(BIKEMI)));
		
		listMilanProvidersStatic = new ArrayList<Integer>(Arrays.asList(	new Integer(WIFI), new Integer(CAR2GO_GS), new Integer(CAR2GO_SP), new Integer(ENJOY_PARKINGS), 
				new Integer(ENJOY_GS), new Integer(ENJOY_SP), new Integer(GUIDAMI),new Integer(GUIDAMI_SP), 
				new Integer(TWIST_SP), new Integer(TWIST_P), new Integer(BIKEMI_SP), new Integer(EVAI), 
				new Integer(EVAI_SP), new Integer(EVAI_CP), new Integer(EQS), new Integer(EQS_SP),
				new Integer(RECHARGE_STATION), new Integer(SHARENGO_CP)));
		
		listRomaProviders = new ArrayList<Integer>(Arrays.asList(	new Integer(CAR2GO), new Integer(ENJOY), new Integer(ROMA_BIKESHARING)));
		listRomaProvidersStatic = new ArrayList<Integer>(Arrays.asList(	new Integer(CAR2GO_GS), new Integer(CAR2GO_SP), new Integer(ENJOY_PARKINGS), 
											new Integer(ROMA_CARSHARING), new Integer(ROMA_CARSHARING_SP),
											new Integer(ROMA_CARSHARING_ELECTRIC), new Integer(ROMA_BIKESHARING_SP) ));
		
		// Both Torino lists hold the same two codes, but as separate instances, so editing one
		// leaves the other unchanged.
		listTorinoProviders = new ArrayList<Integer>(Arrays.asList( new Integer(TORINO_BIKESHARING), new Integer(TORINO_CARSHARING) ));
		listTorinoProvidersStatic = new ArrayList<Integer>(Arrays.asList( new Integer(TORINO_BIKESHARING), new Integer(TORINO_CARSHARING) ));
		
		listRiminiProviders = new ArrayList<Integer>(Arrays.asList( new Integer(ENJOY) ));
		listRiminiProvidersStatic = new ArrayList<Integer>(Arrays.asList( new Integer(ENJOY_PARKINGS) ));
		
		listFirenzeProviders = new ArrayList<Integer>(Arrays.asList(new Integer(CAR2GO)));
		listFirenzeProvidersStatic = new ArrayList<Integer>(Arrays.asList(new Integer(GIRACI)));
		
		listBerlinoProvidersStatic = new ArrayList<Integer>(Arrays.asList(new Integer(DRIVENOW_CP), new Integer(DRIVENOW_GS), new Integer(DRIVENOW_PARKINGS), new Integer(DRIVENOW_SP)));
		
		// This must stay last in the initialiser, since addAll reads the city lists and would
		// throw a NullPointerException on any list not yet assigned. The elements are copied at
		// class load, so later edits to a city list do not reach this one. Duplicates are kept:
		// ENJOY_PARKINGS appears three times and CAR2GO_GS and CAR2GO_SP twice each, for 1 + 18 +
		// 1 + 7 + 2 + 4 = 33 entries. The list is built with an anonymous ArrayList subclass whose
		// instance initialiser does the adds.
		allStaticProviders = new ArrayList<Integer>() {
			{
				addAll(listFirenzeProvidersStatic);
				addAll(listMilanProvidersStatic);
				addAll(listRiminiProvidersStatic);
				addAll(listRomaProvidersStatic);
				addAll(listTorinoProvidersStatic);
				addAll(listBerlinoProvidersStatic);
			}
		};
	}
}
