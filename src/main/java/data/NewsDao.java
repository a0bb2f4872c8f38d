/*
 * Room DAO for the news table: lists all rows or only the unread ones and marks a single row read,
 * comparing and setting isRead as the strings '0' and '1'.
 */
package data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import entity.NewsEntity;

@Dao
public interface NewsDao {

	@Query("SELECT * FROM news")
	List<NewsEntity> getAll();

	@Query("SELECT * FROM news WHERE isRead = '0'")
	List<NewsEntity> getUnreadNews();

	@Insert
	void insert(NewsEntity news);

	@Query("UPDATE news SET isRead = '1' WHERE id = :id")
	void markAsRead(int id);
}
