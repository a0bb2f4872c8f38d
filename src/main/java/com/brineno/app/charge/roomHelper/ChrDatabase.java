/*
 * Declares the Room database over seven entity tables at schema version 1, with schema export
 * turned off. Room generates the implementation, and each abstract accessor returns the generated
 * DAO for one table.
 */
package com.brineno.app.charge.roomHelper;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import data.AntivirusDao;
import data.BillDao;
import data.GiftCardDao;
import data.InternetPackageDao;
import data.NewsDao;
import data.PinDao;
import data.TopUpDao;
import entity.AntivirusEntity;
import entity.BillEntity;
import entity.GiftCardEntity;
import entity.InternetPackageEntity;
import entity.NewsEntity;
import entity.PinEntity;
import entity.TopUpEntity;

/** The app's Room database, named "databases". */
@Database(entities = {AntivirusEntity.class, BillEntity.class, GiftCardEntity.class, InternetPackageEntity.class,
		PinEntity.class, TopUpEntity.class, NewsEntity.class}, version = 1, exportSchema = false)
public abstract class ChrDatabase extends RoomDatabase {

	// Adding an entity or changing a table's columns needs a higher version number and a
	// migration; otherwise Room rejects the existing database file.
	public abstract AntivirusDao antivirusDao();

	public abstract BillDao billDao();

	public abstract GiftCardDao giftCardDao();

	public abstract InternetPackageDao internetPackageDao();

	public abstract PinDao pinDao();

	public abstract TopUpDao topUpDao();

	public abstract NewsDao newsDao();
}
