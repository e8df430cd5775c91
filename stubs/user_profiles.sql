-- The `user_profiles` table that the target plugin creates on its first start, in the form that
-- converter.NLogin creates it in. Every source but NLOGIN needs it in newStorage's database first.
CREATE TABLE IF NOT EXISTS `user_profiles`(
  `uniqueId` VARCHAR(32) NOT NULL,
  `premiumId` VARCHAR(32),
  `lastNickname` VARCHAR(16),
  `hashedPassword` VARCHAR(256),
  `verificationToken` VARCHAR(32),
  `mailAddress` VARCHAR(128),
  `sessionExpire` TIMESTAMP NULL DEFAULT NULL,
  `lastServer` VARCHAR(32),
  `lastAddress` VARCHAR(40),
  `lastSeen` TIMESTAMP NULL DEFAULT NULL,
  `firstAddress` VARCHAR(40),
  `firstSeen` TIMESTAMP NULL DEFAULT NULL,
  PRIMARY KEY (`uniqueId`),
  UNIQUE (`premiumId`),
  UNIQUE (`lastNickname`)
);
