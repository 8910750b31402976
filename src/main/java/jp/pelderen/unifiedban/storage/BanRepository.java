/*
 * Declares the storage operations the plugin relies on for identities and bans. These cover
 * resolving or registering identities, pre-registering and merging them, and creating, revoking
 * and looking up bans. They also cover access checks, history, identity keys, dashboard statistics
 * and publishing server status. Every method may throw SQLException, and single lookups that can
 * find nothing return Optional.
 */
package jp.pelderen.unifiedban.storage;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import jp.pelderen.unifiedban.model.AccessDecision;
import jp.pelderen.unifiedban.model.BanRecord;
import jp.pelderen.unifiedban.model.DashboardStats;
import jp.pelderen.unifiedban.model.IdentityKey;
import jp.pelderen.unifiedban.model.IdentitySnapshot;
import jp.pelderen.unifiedban.model.PersonInfo;
import jp.pelderen.unifiedban.model.ServerStatus;

public interface BanRepository {
    String resolveOrCreate(IdentitySnapshot identity) throws SQLException;
    Optional<String> resolveTarget(String input, boolean allowRegister) throws SQLException;
    String preRegisterBedrock(String bedrockInput, String javaInput) throws SQLException;
    String merge(String targetInput, String sourceInput, String staff) throws SQLException;
    /**
     * expiresAt is a boxed Long, so the type lets callers pass null.
     */
    BanRecord createBan(String identityId, String reason, String staff, Long expiresAt) throws SQLException;
    boolean revokeActiveBan(String identityId, String staff, String reason) throws SQLException;
    Optional<BanRecord> findActiveBan(String identityId, long now) throws SQLException;
    /**
     * The batch forms take a list of account UUIDs and return maps keyed by UUID. Like the other
     * time-dependent queries, they receive the reference time now from the caller.
     */
    Map<UUID, BanRecord> findActiveBansByAccountUuids(List<UUID> accountUuids, long now) throws SQLException;
    AccessDecision checkAccess(String identityId, long now) throws SQLException;
    Map<UUID, AccessDecision> checkAccessByAccountUuids(List<UUID> accountUuids, long now) throws SQLException;
    Optional<PersonInfo> findInfo(String identityId, long now) throws SQLException;
    List<BanRecord> history(String identityId, int limit) throws SQLException;
    List<IdentityKey> identities(String identityId) throws SQLException;
    DashboardStats dashboardStats(long now, int recentBanLimit) throws SQLException;
    void publishServerStatus(ServerStatus status) throws SQLException;
}
