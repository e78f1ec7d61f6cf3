/*
 * Reads the access-log settings through the shared DAO and caches them in the LOG.CACHE Spring
 * cache, either as a list or as a map keyed by operation URI. The evict method empties that cache,
 * so the next call to either getter queries the settings again.
 */
package ths.project.wanwei.log;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

import ths.jdp.core.dao.base.IDao;
import ths.jdp.core.service.base.BaseService;

@Service
public class ProjectAccessLogService extends BaseService {
    @Autowired
    @Qualifier("jdpDao")
    protected IDao<AccessLogSettingModel> modelDao;

    /**
     * Mapper namespace. Both getters append .getLogSettingList to it and run the same statement.
     */
    private final String sqlPackage = "ths.project.log.logMapper";

    /**
     * The key is the method name, so each getter holds one entry in LOG.CACHE, and the list and
     * the map are cached separately.
     */
    @Cacheable(value = "LOG.CACHE", key = "#root.methodName")
    public Map<String, AccessLogSettingModel> getAccessLogSettingModelMap() {
        List<AccessLogSettingModel> accessLogSettingModelList = modelDao.list(null, sqlPackage + ".getLogSettingList");
        // When two settings share an operUri, the merge function keeps the one that comes first in
        // the list.
        return accessLogSettingModelList.stream().collect(Collectors.toMap(AccessLogSettingModel::getOperUri, accessLogSettingModel -> accessLogSettingModel, (first, second) -> first));
    }

    @Cacheable(value = "LOG.CACHE", key = "#root.methodName")
    public List<AccessLogSettingModel> getAccessLogSettingModelList() {
        return modelDao.list(null, sqlPackage + ".getLogSettingList");
    }

    /**
     * allEntries removes both getters' entries. The body is empty because the annotation performs
     * the eviction.
     */
    @CacheEvict(value = "LOG.CACHE", allEntries = true)
    public void clearAccessLogSettingModelList() {

    }
}
