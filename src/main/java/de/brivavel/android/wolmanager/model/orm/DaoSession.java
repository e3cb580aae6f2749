/*
 * Builds one greenDAO session over a database. For each of the six entity types it copies the
 * shared DAO configuration, gives the copy its own identity scope, creates the DAO on it and
 * registers the DAO under its entity class. Because the configs are copies, this session caches
 * entities apart from any other session made from the same map. The getters hand out these fixed
 * DAOs, and clear empties all six caches at once.
 */
package de.brivavel.android.wolmanager.model.orm;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the configs; they own the identity scopes that the DAOs below read and
     * that clear() empties.
     */
    private final DaoConfig ormDeviceDaoConfig;
    private final DaoConfig ormGroupDaoConfig;
    private final DaoConfig ormJoinDeviceWithGroupDaoConfig;
    private final DaoConfig ormJoinDeviceWithTimerDaoConfig;
    private final DaoConfig ormJoinGroupWithTimerDaoConfig;
    private final DaoConfig ormTimerDaoConfig;

    private final OrmDeviceDao ormDeviceDao;
    private final OrmGroupDao ormGroupDao;
    private final OrmJoinDeviceWithGroupDao ormJoinDeviceWithGroupDao;
    private final OrmJoinDeviceWithTimerDao ormJoinDeviceWithTimerDao;
    private final OrmJoinGroupWithTimerDao ormJoinGroupWithTimerDao;
    private final OrmTimerDao ormTimerDao;

    /**
     * Expects daoConfigMap to hold an entry for each of the six DAO classes; a missing one makes
     * get return null and the clone call throw. Each config is cloned and its scope initialized
     * before the DAO is built, because the DAO takes the config's identity scope when constructed.
     * With IdentityScopeType.None no cache is kept; with Session, loading the same key twice
     * yields the same object.
     */
    @SuppressWarnings("unchecked")
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig> daoConfigMap) {
        super(db);

        ormDeviceDaoConfig = daoConfigMap.get(OrmDeviceDao.class).clone();
        ormDeviceDaoConfig.initIdentityScope(type);

        ormGroupDaoConfig = daoConfigMap.get(OrmGroupDao.class).clone();
        ormGroupDaoConfig.initIdentityScope(type);

        ormJoinDeviceWithGroupDaoConfig = daoConfigMap.get(OrmJoinDeviceWithGroupDao.class).clone();
        ormJoinDeviceWithGroupDaoConfig.initIdentityScope(type);

        ormJoinDeviceWithTimerDaoConfig = daoConfigMap.get(OrmJoinDeviceWithTimerDao.class).clone();
        ormJoinDeviceWithTimerDaoConfig.initIdentityScope(type);

        ormJoinGroupWithTimerDaoConfig = daoConfigMap.get(OrmJoinGroupWithTimerDao.class).clone();
        ormJoinGroupWithTimerDaoConfig.initIdentityScope(type);

        ormTimerDaoConfig = daoConfigMap.get(OrmTimerDao.class).clone();
        ormTimerDaoConfig.initIdentityScope(type);

        // Passing this session lets DAOs such as OrmTimerDao attach it to the entities they load
        // in attachEntity.
        ormDeviceDao = new OrmDeviceDao(ormDeviceDaoConfig, this);
        ormGroupDao = new OrmGroupDao(ormGroupDaoConfig, this);
        ormJoinDeviceWithGroupDao = new OrmJoinDeviceWithGroupDao(ormJoinDeviceWithGroupDaoConfig, this);
        ormJoinDeviceWithTimerDao = new OrmJoinDeviceWithTimerDao(ormJoinDeviceWithTimerDaoConfig, this);
        ormJoinGroupWithTimerDao = new OrmJoinGroupWithTimerDao(ormJoinGroupWithTimerDaoConfig, this);
        ormTimerDao = new OrmTimerDao(ormTimerDaoConfig, this);

        // Maps each entity class to its DAO, which the base session uses for its generic insert,
        // update, delete and load calls by entity type.
        registerDao(OrmDevice.class, ormDeviceDao);
        registerDao(OrmGroup.class, ormGroupDao);
        registerDao(OrmJoinDeviceWithGroup.class, ormJoinDeviceWithGroupDao);
        registerDao(OrmJoinDeviceWithTimer.class, ormJoinDeviceWithTimerDao);
        registerDao(OrmJoinGroupWithTimer.class, ormJoinGroupWithTimerDao);
        registerDao(OrmTimer.class, ormTimerDao);
    }

    /**
     * Empties the entity caches only; database rows are untouched, and later loads build fresh
     * objects from the database.
     */
    public void clear() {
        ormDeviceDaoConfig.clearIdentityScope();
        ormGroupDaoConfig.clearIdentityScope();
        ormJoinDeviceWithGroupDaoConfig.clearIdentityScope();
        ormJoinDeviceWithTimerDaoConfig.clearIdentityScope();
        ormJoinGroupWithTimerDaoConfig.clearIdentityScope();
        ormTimerDaoConfig.clearIdentityScope();
    }

    /**
     * Returns the same DAO on every call; it lives as long as this session.
     */
    public OrmDeviceDao getOrmDeviceDao() {
        return ormDeviceDao;
    }

    public OrmGroupDao getOrmGroupDao() {
        return ormGroupDao;
    }

    public OrmJoinDeviceWithGroupDao getOrmJoinDeviceWithGroupDao() {
        return ormJoinDeviceWithGroupDao;
    }

    public OrmJoinDeviceWithTimerDao getOrmJoinDeviceWithTimerDao() {
        return ormJoinDeviceWithTimerDao;
    }

    public OrmJoinGroupWithTimerDao getOrmJoinGroupWithTimerDao() {
        return ormJoinGroupWithTimerDao;
    }

    public OrmTimerDao getOrmTimerDao() {
        return ormTimerDao;
    }

}
