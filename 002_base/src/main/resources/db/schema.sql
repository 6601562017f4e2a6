-- MariaDB/MySQL schema of the licence server: every table and column that the SQL of the code
-- names. Flags are '1'/'0' text, ids are the numbers the code makes (timestamp and counter),
-- licence numbers are text, second_contact_id is -1 when there is none.

CREATE TABLE product_family (
  id BIGINT PRIMARY KEY,
  name VARCHAR(255),
  priority INT,
  type VARCHAR(50)
);

CREATE TABLE license_template (
  id BIGINT PRIMARY KEY,
  name VARCHAR(255)
);

CREATE TABLE module_template (
  id BIGINT PRIMARY KEY,
  type VARCHAR(100),
  license_template_id BIGINT
);

CREATE TABLE property_template (
  module_template_id BIGINT,
  name VARCHAR(100),
  value TEXT,
  evaluation CHAR(1)
);

CREATE TABLE product (
  id BIGINT PRIMARY KEY,
  name VARCHAR(255),
  normalized_name VARCHAR(255),
  version VARCHAR(50),
  webshop_id VARCHAR(100),
  description TEXT,
  scope VARCHAR(255),
  upgrade_product_id BIGINT,
  free_upgrade_period INT,
  release_date DATE,
  price INT,
  product_family_id BIGINT,
  parent BIGINT,
  license_template_id BIGINT
);

CREATE TABLE bundle (
  id BIGINT PRIMARY KEY,
  name VARCHAR(255),
  webshop_id VARCHAR(100),
  description TEXT,
  price INT,
  support_webshop_id VARCHAR(100),
  support_price INT
);

CREATE TABLE product_bundle (
  product_id BIGINT,
  bundle_id BIGINT
);

CREATE TABLE bundle_license (
  id BIGINT PRIMARY KEY,
  bundle_id BIGINT
);

CREATE TABLE client (
  id BIGINT PRIMARY KEY,
  last_name VARCHAR(255),
  first_name VARCHAR(255),
  company VARCHAR(255),
  address VARCHAR(255),
  zip_city VARCHAR(255),
  country VARCHAR(100),
  tel VARCHAR(100),
  fax VARCHAR(100),
  email VARCHAR(255),
  remarks TEXT
);

CREATE TABLE client_property (
  id BIGINT PRIMARY KEY,
  name VARCHAR(100)
);

CREATE TABLE client_client_property (
  client_id BIGINT,
  client_property_id BIGINT,
  value VARCHAR(255)
);

CREATE TABLE support (
  id BIGINT PRIMARY KEY,
  type VARCHAR(50),
  name VARCHAR(255),
  description TEXT,
  scope VARCHAR(255),
  license_required CHAR(1),
  initial_validity_period INT,
  renewal_validity_period INT,
  evaluation_validity_period INT,
  mailing_list_address VARCHAR(255),
  mailing_list_archive_url VARCHAR(255),
  mailing_list_info_url VARCHAR(255),
  product_family_id BIGINT
);

CREATE TABLE support_license (
  number VARCHAR(50) PRIMARY KEY,
  date_shipped DATE,
  evaluation CHAR(1),
  validity_period INT,
  remarks TEXT,
  support_id BIGINT,
  allowed_address_list TEXT,
  autorenew CHAR(1),
  date_checked DATE
);

CREATE TABLE support_license_changes_history (
  id BIGINT PRIMARY KEY,
  support_license_number VARCHAR(50),
  change_date DATE,
  validity_period INT
);

CREATE TABLE product_license (
  number VARCHAR(50) PRIMARY KEY,
  product_id BIGINT,
  evaluation CHAR(1),
  client_id BIGINT,
  date_shipped DATE,
  upgrade_license_number VARCHAR(50),
  valid CHAR(1),
  remarks TEXT,
  second_contact_id BIGINT NOT NULL DEFAULT -1,
  support_license_number VARCHAR(50),
  eval_followed_up DATE,
  bundle_license_id BIGINT
);

CREATE TABLE module (
  id BIGINT PRIMARY KEY,
  type VARCHAR(100),
  license_number VARCHAR(50)
);

CREATE TABLE property (
  module_id BIGINT,
  name VARCHAR(100),
  value TEXT
);

CREATE TABLE license_generation_log (
  id BIGINT PRIMARY KEY,
  client_id BIGINT,
  license_number VARCHAR(50),
  ip_address VARCHAR(100),
  timestamp DATETIME
);

CREATE TABLE webshop_relation (
  id BIGINT PRIMARY KEY,
  license_number VARCHAR(50)
);

CREATE TABLE freemail_domains (
  id BIGINT PRIMARY KEY,
  domain_name VARCHAR(255)
);

CREATE TABLE commercial_offer (
  id BIGINT PRIMARY KEY,
  webshop_id VARCHAR(100),
  product_id BIGINT,
  support_id BIGINT,
  priority INT,
  ordable CHAR(1)
);

CREATE TABLE evaluation_offer (
  id BIGINT PRIMARY KEY,
  product_id BIGINT,
  support_id BIGINT,
  priority INT,
  ordable CHAR(1)
);

CREATE TABLE advertisement_log (
  id BIGINT PRIMARY KEY,
  mailing_list_address VARCHAR(255),
  sender_mail_address VARCHAR(255),
  last_advertisement_sent DATE
);

CREATE TABLE mailing_list_registration (
  id BIGINT PRIMARY KEY,
  mailing_list_address VARCHAR(255),
  user_mail_address VARCHAR(255),
  user_password VARCHAR(100),
  active CHAR(1)
);

CREATE TABLE notification_template (
  id BIGINT PRIMARY KEY,
  type VARCHAR(100),
  scope VARCHAR(255),
  description VARCHAR(255),
  from_address VARCHAR(255),
  to_address_list TEXT,
  cc_address_list TEXT,
  bcc_address_list TEXT,
  subject VARCHAR(255),
  body TEXT
);
