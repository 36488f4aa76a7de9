/*
 * Groups a status string, experience text and the list of planting records.
 */
package com.solnorio.entity;

import java.util.List;

/**
 * 一株植物的种植记录
 */
public class PlantRecoder {

	public String status;
	public String experience;
	public List<PlantRecoders> recordList;
}
