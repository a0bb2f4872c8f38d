/*
 * Room DAO for the bill table: inserts a row, reads every row, or deletes the row with a given id.
 */
package data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import entity.BillEntity;

@Dao
public interface BillDao {

	@Insert
	void insert(BillEntity entity);

	@Query("SELECT * FROM bill")
	List<BillEntity> getAll();

	@Query("DELETE FROM bill WHERE id = :id")
	void deleteById(Integer id);
}
