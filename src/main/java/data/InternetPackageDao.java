/*
 * Room DAO for the internet_package table: inserts a row, returns every stored row, and deletes by
 * id, where a missing id is a no-op.
 */
package data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import entity.InternetPackageEntity;

@Dao
public interface InternetPackageDao {

	@Insert
	void insert(InternetPackageEntity entity);

	@Query("SELECT * FROM internet_package")
	List<InternetPackageEntity> getAll();

	@Query("DELETE FROM internet_package WHERE id = :id")
	void deleteById(Integer id);
}
