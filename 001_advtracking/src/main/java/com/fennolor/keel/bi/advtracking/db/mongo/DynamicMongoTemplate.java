/*
 * Routes MongoTemplate operations to one of several Mongo databases, chosen per thread by a
 * project id. Each project-aware method first stores the id in MongoContextHolder's thread-local
 * slot, then delegates to the inherited MongoTemplate operation. The inherited operations obtain
 * their database through doGetDatabase, which asks getMongoDatabaseFactory, which reads that slot.
 * The id stays set on the thread after the call, so later plain calls on the same thread keep
 * using that project until it is switched again.
 */
package com.fennolor.keel.bi.advtracking.db.mongo;

import com.mongodb.bulk.BulkWriteResult;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * mongo多数据库切换
 */
public class DynamicMongoTemplate extends MongoTemplate {

    private MongoDatabaseFactory defaultMongoDatabaseFactory;

    private Map<String, MongoDatabaseFactory> targetMongoDatabaseFactory;

    public DynamicMongoTemplate(MongoDatabaseFactory defaultMongoDatabaseFactory, Map<String, MongoDatabaseFactory> targetMongoDatabaseFactory) {
        super(defaultMongoDatabaseFactory);

        // Only the project map is checked here; the default factory is handed straight to the
        // superclass, which is what super.getMongoDatabaseFactory later returns.
        Assert.notNull(targetMongoDatabaseFactory, " must not be null");

        this.defaultMongoDatabaseFactory = defaultMongoDatabaseFactory;
        this.targetMongoDatabaseFactory = targetMongoDatabaseFactory;
    }

    @Override
    protected MongoDatabase doGetDatabase() {
        MongoDatabaseFactory mongoDatabaseFactory = getMongoDatabaseFactory();
        return mongoDatabaseFactory.getMongoDatabase();
    }

    @Override
    public MongoDatabaseFactory getMongoDatabaseFactory() {
        String projectId = MongoContextHolder.getMongoContext();

        // A null, empty or whitespace-only id means no project is selected, so the default factory
        // from the constructor is used.
        if (!StringUtils.hasText(projectId)) {
            return super.getMongoDatabaseFactory();
        }

        // Any other id is looked up by exact key; an id with no entry gives null from the map.
        return targetMongoDatabaseFactory.get(projectId);
    }

    /**
     * 切换mongo数据库
     */
    public void switchDatabaseFactory(String projectId) {
        // 切换数据库
        MongoContextHolder.setMongoContext(projectId);
    }

    public <T> T save(String projectId, T objectToSave, String collectionName) {
        // The project must be set before delegating, because the inherited save resolves its
        // database only at call time through getMongoDatabaseFactory.
        switchDatabaseFactory(projectId);
        return super.save(objectToSave, collectionName);
    }

    public <T> BulkWriteResult bulkSave(String projectId, List<T> objectListToSave, String collectionName) {
        switchDatabaseFactory(projectId);
        // UNORDERED lets the server keep inserting the remaining documents when one fails, and
        // does not keep list order.
        BulkOperations operations = super.bulkOps(BulkOperations.BulkMode.UNORDERED, collectionName);
        operations.insert(objectListToSave);
        return operations.execute();
    }

    public <T> T findOne(String projectId, Query query, Class<T> entityClass, String collectionName) {
        switchDatabaseFactory(projectId);
        return super.findOne(query, entityClass, collectionName);
    }

    public <T> T findById(String projectId, Object id, Class<T> entityClass, String collectionName) {
        switchDatabaseFactory(projectId);
        return super.findById(id, entityClass, collectionName);
    }

    public UpdateResult updateFirst(String projectId, Query query, Update update, String collectionName) {
        switchDatabaseFactory(projectId);
        return super.updateFirst(query, update, collectionName);
    }

    public DeleteResult remove(String projectId, Query query, String collectionName) {
        switchDatabaseFactory(projectId);
        return super.remove(query, collectionName);
    }

}
