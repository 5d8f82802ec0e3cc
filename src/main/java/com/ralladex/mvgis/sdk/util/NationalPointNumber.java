/*
 * Converts between UTM-K coordinates in metres and a grid label made of two Korean letters, which
 * name the 100 km cell, plus two four-digit counts of 10 m steps. Each letter table is matched by
 * index to a cell number, one pair of tables for east and one for north. fromCoord searches the
 * tables linearly, while toUtmK finds the letters by binary search and rebuilds the centre point
 * of the 10 m cell.
 */
package com.ralladex.mvgis.sdk.util;

import com.vividsolutions.jts.geom.Coordinate;

import java.text.DecimalFormat;
import java.util.Arrays;

public class NationalPointNumber {
	/**
	 * Index i links a letter to its cell number, so each letter array and its number array must
	 * keep the same length and order. toUtmK's binary search also needs the letters in ascending
	 * order, which these syllables are.
	 */
	private final static String[] E_KOR_CODES = {"가", "나", "다", "라", "마", "바", "사", "아"};
	private final static int[] E_KOR_CODE_NUMS  = { 7,   8,   9,  10,  11,  12,  13,  14};
	private final static String[] N_KOR_CODES = {"가","나","다","라","마","바","사","아"};
	private final static int[]    N_KOR_CODE_NUMS = {13, 14, 15, 16, 17, 18, 19, 20};
	/**
	 * Pads to four digits, so 42 becomes 0042.
	 */
	private final static DecimalFormat numFormat = new DecimalFormat("0000");
	
	
	/**
	 * Splits UTM-K metres into 100 km cells named by letter pairs: x 700000–1499999 and y
	 * 1300000–2099999. Anything outside returns null. E.g. (953214, 1952678) gives 다사 5321 5267,
	 * the 10 m cell the point lies in.
	 */
	public static String fromCoord(Coordinate utmkCoord) {
		// 953214 / 100000 floors to 9, which is index 2 in E_KOR_CODE_NUMS, so the letter is 다.
		// NaN casts to 0, matches no entry and yields null.
		int eCodeNum = (int)Math.floor(utmkCoord.x / 100000);
		int nCodeNum = (int)Math.floor(utmkCoord.y / 100000);
		String eCodeKor = null;
		for (int i=0; i<E_KOR_CODE_NUMS.length; i++) {
			if (E_KOR_CODE_NUMS[i] == eCodeNum) {
				eCodeKor = E_KOR_CODES[i];
				break;
			}
		}
		if (eCodeKor == null) return null;
		
		String nCodeKor = null;
		for (int i=0; i<N_KOR_CODE_NUMS.length; i++) {
			if (N_KOR_CODE_NUMS[i] == nCodeNum) {
				nCodeKor = N_KOR_CODES[i];
				break;
			}
		}
		if (nCodeKor == null) return null;
		
		// (953214 - 900000) / 10 = 5321.4, floored to 5321. Input inside a cell always gives a
		// value from 0 to 9999.
		int eNumPart = (int)Math.floor((utmkCoord.x - eCodeNum * 100000) / 10.0);
		int nNumPart = (int)Math.floor((utmkCoord.y - nCodeNum * 100000) / 10.0);
		
		return eCodeKor + nCodeKor + " " + numFormat.format(eNumPart) + " " + numFormat.format(nNumPart);
	}
	
	public static Coordinate toUtmK(String eastKorCode, String northKorCode, int eastNo, int northNo) {
		
		int idxEastKorCode = Arrays.binarySearch(E_KOR_CODES, eastKorCode);
		int idxNorthKorCode = Arrays.binarySearch(N_KOR_CODES, northKorCode);
		
		// An unknown letter gives a negative index and a null result. eastNo and northNo are not
		// range-checked, so 10000 moves the point a whole 100 km cell.
		if (idxEastKorCode < 0 || idxNorthKorCode < 0) return null;
		
		// +5 places the point in the middle of its 10 m cell: 다사 5321 5267 gives (953215,
		// 1952675).
		double x = E_KOR_CODE_NUMS[idxEastKorCode]*100000 + eastNo*10 + 5,
			   y = N_KOR_CODE_NUMS[idxNorthKorCode]*100000 + northNo*10 + 5;
		
		return new Coordinate(x,y);
		
	}
}
